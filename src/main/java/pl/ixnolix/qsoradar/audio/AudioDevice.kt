package pl.ixnolix.qsoradar.audio

import javax.sound.sampled.Mixer

/** An audio mixer that can capture or play audio. */
data class AudioDevice(
    val name: String,
    val description: String,
    internal val info: Mixer.Info,
)
