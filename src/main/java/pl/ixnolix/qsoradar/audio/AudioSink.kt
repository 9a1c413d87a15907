/*
 * A playback contract that takes 16-bit little-endian PCM bytes; by default, length covers the
 * whole array.
 */
package pl.ixnolix.qsoradar.audio

/**
 * Plays PCM audio to speakers or the radio's USB audio codec. [write] accepts 16-bit LE PCM.
 */
interface AudioSink {
    val sampleRate: Int
    /** Open the output line. */
    fun open()
    fun write(pcm: ByteArray, length: Int = pcm.size)
    fun drain()
    fun close()
}
