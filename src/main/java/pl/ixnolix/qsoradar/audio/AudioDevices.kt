/*
 * Lists the javax.sound.sampled mixers and keeps those that can open a capture line (inputs) or a
 * playback line (outputs), wrapping each one as an AudioDevice. The name lookups return the first
 * case-insensitive substring match, in the order the mixers are reported.
 */
package pl.ixnolix.qsoradar.audio

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

/**
 * Helpers for finding local audio devices via javax.sound.sampled.
 */
object AudioDevices {

    /** 16-bit signed PCM, little-endian, [channels] channels at [rate]. */
    fun format(rate: Int, channels: Int): AudioFormat =
        AudioFormat(rate.toFloat(), 16, channels, true, false)

    fun inputs(): List<AudioDevice> = devices(TargetDataLine::class.java)

    fun outputs(): List<AudioDevice> = devices(SourceDataLine::class.java)

    /**
     * If several devices match, the one reported earliest wins, so a short fragment can pick an
     * unintended device.
     */
    fun findInput(part: String): AudioDevice? =
        inputs().firstOrNull { it.name.contains(part, ignoreCase = true) }

    fun findOutput(part: String): AudioDevice? =
        outputs().firstOrNull { it.name.contains(part, ignoreCase = true) }

    /**
     * A mixer that throws when it is fetched is skipped instead of failing the whole listing.
     */
    private fun devices(lineClass: Class<*>): List<AudioDevice> =
        AudioSystem.getMixerInfo().mapNotNull { mi ->
            val mixer = runCatching { AudioSystem.getMixer(mi) }.getOrNull() ?: return@mapNotNull null
            // Only 16-bit PCM at 48 kHz, in mono or stereo, is probed, so a mixer that supports
            // only other rates or formats is left out.
            val supports = listOf(1, 2).any { ch ->
                mixer.isLineSupported(DataLine.Info(lineClass, format(48_000, ch)))
            }
            if (supports) AudioDevice(mi.name, mi.description, mi) else null
        }
}
