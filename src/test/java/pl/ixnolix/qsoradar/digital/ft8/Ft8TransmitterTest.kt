/*
 * Checks that Ft8Transmitter.stop() releases the key both while the port never reports
 * transmitting and during an over. Each case builds the transmitter on a sequencer with a CQ
 * pending and a clock shifted to the start of an even FT8 slot, then watches the port's keyed flag
 * and the event strings.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** stop() reaching the transmitter while it keys the radio or sends an over. */
class Ft8TransmitterTest {
    /** Keys at once, or with [slow] never reports transmitting, like a radio still switching. */
    private class Port(val slow: Boolean) : Ft8TxPort {
        @Volatile var keyed = false
        override val allowed = true
        /**
         * With slow set, keyOn only sets keyed, and transmitting stays false.
         */
        override val transmitting get() = keyed && !slow
        override fun keyOn() { keyed = true }
        override fun audio(pcm: ByteArray, length: Int) {}
        override fun keyOff() { keyed = false }
    }

    private val events = LinkedBlockingQueue<String>()
    /**
     * configure and callCq(0) give the sequencer the CQ that the over case expects to start.
     */
    private val sequencer = Ft8Sequencer().apply { configure("SP5ABC", "KO02"); callCq(0) }

    /** Starts a transmitter whose clock stands at the start of an even FT8 slot. */
    private fun start(port: Port): Ft8Transmitter {
        val real = System.currentTimeMillis()
        // Distance to the next multiple of 30,000 ms: for real = 1,000,012,345 the target is
        // 1,000,020,000 and the offset 7,655 ms.
        val offset = (real / 30_000 + 1) * 30_000 - real
        // Events arrive as strings on the queue, which the over case polls in order.
        return Ft8Transmitter(sequencer, port, Ft8CallsignHashes(), { events.add(it) }, clock = { System.currentTimeMillis() + offset })
            .apply { lastDecodedSlotMs = Long.MAX_VALUE; start() }
    }

    private fun await(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 5 ms for up to 5 s, then asserts, so a timeout fails the case.
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertTrue(what())
    }

    @Test
    fun `stop while the radio has not yet gone to transmit releases PTT`() {
        val port = Port(slow = true)
        val tx = start(port)
        await { port.keyed }
        tx.stop()
        await { !port.keyed }
    }

    @Test
    fun `stop during an over ends it as stopped`() {
        val port = Port(slow = false)
        val tx = start(port)
        assertEquals("tx_start CQ SP5ABC KO02", events.poll(5, TimeUnit.SECONDS))
        tx.stop()
        assertEquals("tx_aborted", events.poll(5, TimeUnit.SECONDS))
        assertNull(tx.transmittingText)
        await { sequencer.snapshot().stage == Ft8Sequencer.Stage.IDLE && !port.keyed }
    }
}
