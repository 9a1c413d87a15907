/*
 * Checks VoacapArea's text input for a transmitter, and the round trip of an area output through
 * parse, encodeGrid and decodeGrid.
 */
package pl.ixnolix.qsoradar.digital.geo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoacapAreaTest {
    /**
     * Builds one fixed-width output row: two 3-wide grid indices, then SNR right-aligned in
     * columns 86–91 and reliability in columns 98–103.
     */
    private fun cell(gi: Int, gj: Int, snr: String, rel: String) =
        "%3d%3d".format(gi, gj) + " ".repeat(80) + snr.padStart(6) + " ".repeat(6) + rel.padStart(6)

    @Test
    fun `input names the transmitter, and an area output goes through the grid code and back`() {
        val input = VoacapArea.input(VoacapArea.Request(-33.5, 151.2, "VK2ABC", 14.1, 12, 0, 100))
        assertTrue(input.contains("Transmit :    33.50S   151.20E") && input.contains("Hours    :     24"))
        val out = listOf("head", "head", "  3", cell(1, 1, "40.0", "0.90"), cell(2, 1, "x", "0.5"),
            cell(3, 3, "20.0", "0.25")).joinToString("\n")
        val grid = VoacapArea.decodeGrid(VoacapArea.encodeGrid(VoacapArea.parse(out)!!))!!
        assertEquals(3, grid.size)
        // Cell (1,1) lands at the south-west corner and (3,3) at the north-east. The stored value
        // is the parsed SNR less 34, so 40.0 gives 6, 20.0 gives -14, and "x" gives -99.
        assertEquals(6f, grid.snrAt(-90.0, -180.0))
        assertEquals(-14f, grid.snrAt(90.0, 180.0))
        assertEquals(-99f, grid.ft8Snr[1])
        assertEquals(0.9f, grid.reliability[0])
    }
}
