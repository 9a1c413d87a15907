/*
 * Adapts a digital session's transmit audio to the bridge. keyOn checks the connection, resets the
 * resampler and keys PTT. audio converts each chunk down to 12 kHz PCM and forwards it through the
 * client. keyOff waits for the bridge to acknowledge the end of TX and then unkeys. keyOn and
 * keyOff lock the link itself, while audio locks only buf and is gated by transmitting.
 */
package pl.ixnolix.qsoradar.audio

import java.io.ByteArrayOutputStream

import pl.ixnolix.qsoradar.digital.CoreLog
import pl.ixnolix.qsoradar.digital.audio.RateConverter
import pl.ixnolix.qsoradar.digital.net.Pcm16
import pl.ixnolix.qsoradar.digital.net.PiAudio
import pl.ixnolix.qsoradar.digital.rig.DigitalTxLink
import pl.ixnolix.qsoradar.digital.rig.PttControl

/**
 * Digital transmit over the Pi bridge link: sessions produce PCM at [sampleRate],
 * which is resampled to 12 kHz mono and streamed over the one TCP connection
 * to the bridge. PTT is keyed through [ptt].
 */
class PiTxLink(
    private val client: PiAudioClient,
    private val ptt: PttControl,
    override val sampleRate: Int = 48_000,
) : DigitalTxLink {

    @Volatile override var transmitting = false
        private set

    /**
     * Keeps state across chunks within a burst; keyOn resets it so the tail of an earlier burst
     * does not leak into the next.
     */
    private val down = RateConverter(sampleRate, PiAudio.RATE)
    private val buf = ByteArrayOutputStream()

    @Synchronized
    override fun keyOn() {
        if (transmitting) return
        if (!client.connected) { CoreLog.w("PiTxLink", "bridge not connected"); return }
        down.reset()
        // If PTT is refused, transmitting stays false, so audio drops every chunk and keyOff does
        // nothing.
        if (!ptt.setPtt(true)) { CoreLog.w("PiTxLink", "radio did not accept PTT"); return }
        transmitting = true
    }

    override fun audio(pcm: ByteArray, length: Int) {
        if (!transmitting) return
        val f = Pcm16.toFloats(pcm, 0, length)
        val out12 = synchronized(buf) {
            buf.reset()
            // At 48 kHz input, about one output sample comes out per four inputs, so a small chunk
            // may yield no output at all.
            down.push(f, f.size) { s -> Pcm16.fromFloat(s, buf) }
            buf.toByteArray()
        }
        // The result of sendTx is ignored, so a chunk that fails to send is not retried.
        if (out12.isNotEmpty()) client.sendTx(out12, out12.size)
    }

    @Synchronized
    override fun keyOff() {
        if (!transmitting) return
        client.endTx()    // blocks until the bridge acknowledges the end of TX
        ptt.setPtt(false) // belt and braces
        transmitting = false
    }

}
