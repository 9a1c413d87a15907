/*
 * Declares how a digital-mode sender keys the transmitter and feeds it PCM audio at a fixed rate.
 */
package pl.ixnolix.qsoradar.digital.rig

/** Transmit link for digital-mode audio: keying plus PCM playback. */
interface DigitalTxLink {
    val transmitting: Boolean
    /** Output sample rate the audio path expects. */
    val sampleRate: Int
    fun keyOn()
    fun keyOff()
    fun audio(pcm: ByteArray, length: Int)
}
