/*
 * Runs one transmission by pairing an AudioSink with a PTT control. keyOn() opens the sink and
 * then keys the radio, audio() forwards samples only while transmitting, and keyOff() drains,
 * unkeys and closes. If opening fails or PTT is refused, the sink is left closed and transmitting
 * stays false, so any audio that follows is ignored.
 */
package pl.ixnolix.qsoradar.audio

import pl.ixnolix.qsoradar.digital.CoreLog
import pl.ixnolix.qsoradar.digital.rig.DigitalTxLink
import pl.ixnolix.qsoradar.digital.rig.PttControl

/**
 * JVM DigitalTxLink: TX audio to an AudioSink + PTT via a separate control.
 * The sink is opened on key-on and drained BEFORE final PTT-off.
 */
class SoundCardTxLink(
    private val output: AudioSink,
    private val ptt: PttControl,
) : DigitalTxLink {

    @Volatile override var transmitting: Boolean = false
        private set

    override val sampleRate: Int get() = output.sampleRate

    @Synchronized
    override fun keyOn() {
        if (transmitting) return
        try {
            output.open()
        } catch (e: Exception) {
            CoreLog.e(TAG, "TX audio device cannot be opened", e)
            return
        }
        if (!ptt.setPtt(true)) {
            CoreLog.w(TAG, "radio did not accept PTT")
            output.close()
            return
        }
        transmitting = true
    }

    override fun audio(pcm: ByteArray, length: Int) {
        if (transmitting) output.write(pcm, length)
    }

    @Synchronized
    override fun keyOff() {
        if (!transmitting) return
        runCatching { output.drain() }       // play what's buffered BEFORE dropping PTT
        // The result of unkeying is not checked; the sink is closed and the state cleared either
        // way.
        ptt.setPtt(false)
        output.close()
        transmitting = false
    }

    private companion object { const val TAG = "SoundCardTxLink" }
}
