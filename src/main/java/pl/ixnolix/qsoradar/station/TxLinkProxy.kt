/*
 * Forwards keying, audio and transmit status to a swappable output, and does nothing when no
 * output is attached.
 */
package pl.ixnolix.qsoradar.station

import pl.ixnolix.qsoradar.digital.rig.DigitalTxLink

/**
 * A [DigitalTxLink] that always points at the *current* PTT/audio output, so
 * callers can be built against one stable object even though the connected
 * output changes over time. While [current] is null, keying and audio are
 * ignored and [transmitting] reports false.
 */
class TxLinkProxy(override val sampleRate: Int = 48_000) : DigitalTxLink {
    /**
     * Volatile, so a swap made on another thread is seen by the next forwarded call.
     */
    @Volatile var current: DigitalTxLink? = null

    override val transmitting get() = current?.transmitting ?: false
    override fun keyOn() { current?.keyOn() }
    override fun keyOff() { current?.keyOff() }
    override fun audio(pcm: ByteArray, length: Int) { current?.audio(pcm, length) }
}
