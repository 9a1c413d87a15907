/*
 * Radio interface the transmitter uses to key PTT, stream PCM and poll state.
 */
package pl.ixnolix.qsoradar.digital.ft8

/** TX side: PTT + audio sink. */
interface Ft8TxPort {
    /** True when we may transmit. */
    val allowed: Boolean
    val transmitting: Boolean
    fun keyOn()
    fun audio(pcm: ByteArray, length: Int)
    fun keyOff()
}
