/*
 * Drives CwMonitor through a port that records its audio: text sent by one monitor is fed as PCM
 * to a second and must decode back, stopTx must unkey mid-text, and a port that disallows
 * transmitting must see no keying and no audio.
 */
package pl.ixnolix.qsoradar.digital.cw

import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pl.ixnolix.qsoradar.digital.ft8.Ft8TxPort

class CwMonitorTest {
    /** A radio that records what it is sent. */
    private class RecordingPort(override val allowed: Boolean = true) : Ft8TxPort {
        @Volatile override var transmitting = false
        @Volatile var keyings = 0
        val audio = ByteArrayOutputStream()
        /**
         * Keying takes effect at once, so no time passes waiting for a radio to switch.
         */
        override fun keyOn() { keyings++; transmitting = true }
        override fun audio(pcm: ByteArray, length: Int) = synchronized(audio) { audio.write(pcm, 0, length) }
        override fun keyOff() { transmitting = false }
    }

    /**
     * Polls every 10 ms until done or the deadline; it asserts nothing, so each case checks the
     * outcome itself.
     */
    private fun waitFor(ms: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun `sent text decodes back on another monitor`() {
        val port = RecordingPort()
        CwMonitor().apply { attachTx(port); send("CQ TEST") }
        waitFor(3_000) { port.transmitting }
        waitFor(10_000) { !port.transmitting }
        val rx = CwMonitor().apply { setEnabled(true) }
        // 44,100 bytes of 16-bit PCM is 22,050 samples, half a second at 44.1 kHz, played before
        // and after the recorded audio.
        val silence = ByteArray(44_100)
        rx.onAudio(0, silence, silence.size)
        val sent = port.audio.toByteArray()
        rx.onAudio(1, sent, sent.size)
        rx.onAudio(2, silence, silence.size)
        assertEquals("CQ TEST", rx.state.value.text.trim())
    }

    @Test
    fun `stopTx mid-text unkeys at once`() {
        val port = RecordingPort()
        val monitor = CwMonitor().apply { attachTx(port); send("CQ CQ CQ DE SP5ABC SP5ABC K") }
        // Waits for over half a second (44,100 bytes) of audio; after stopTx the total must stay
        // under 44,100 × 2 × 2 = 176,400 bytes, two seconds.
        waitFor(3_000) { port.audio.size() > 44_100 }
        monitor.stopTx()
        waitFor(200) { !port.transmitting }
        assertFalse(port.transmitting)
        assertTrue(port.audio.size() < 44_100 * 2 * 2)
    }

    @Test
    fun `nothing goes out when transmitting is not allowed`() {
        val port = RecordingPort(allowed = false)
        CwMonitor().apply { attachTx(port); send("TEST") }
        Thread.sleep(500)
        assertEquals(0, port.keyings)
        assertEquals(0, port.audio.size())
    }
}
