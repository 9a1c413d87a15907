/*
 * Drives PskReporter with a settable clock and a send hook that collects packets, feeding it
 * decoded slots and calling tick to see when heard senders are flushed.
 */
package pl.ixnolix.qsoradar.digital.ft8

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PskReporterTest {
    private var now = 1_700_000_000_000L
    private val sent = ArrayList<ByteArray>()
    private val reporter = PskReporter(send = { sent += it }, clock = { now }).apply { setStation("SP5ABC", "KO02") }

    private fun slot(vararg texts: String) =
        Ft8SlotResult(now, texts.map { Ft8Decode(it, -10, 0.1f, 1500f, ByteArray(10)) }, 100, 1f)

    @Test
    fun `heard senders go out in one packet once the interval is up, a repeat only once`() {
        reporter.onSlot(slot("CQ K1ABC FN42", "SP5ABC DL1XY JO62"), 14_074_000L)
        reporter.tick()
        assertTrue(sent.isEmpty())
        // The first tick sends nothing; K1ABC is heard again 30 s later, and by 150 s the interval
        // has passed.
        now += 30_000
        reporter.onSlot(slot("CQ K1ABC FN42"), 14_074_000L)
        now += 120_000
        reporter.tick()
        // ISO_8859_1 maps each byte to one char, so call text in the binary packet can be searched
        // as a string.
        val packet = String(sent.single(), Charsets.ISO_8859_1)
        assertTrue(packet.contains("K1ABC") && packet.contains("FN42") && packet.contains("DL1XY"))
        assertEquals(1, Regex("K1ABC").findAll(packet).count())
        assertEquals(2, reporter.reported)
    }
}
