/*
 * Writes a QSO as ADIF and reads it back with AdifReader, then checks Maidenhead centres and
 * distance, HamBand lookup and the palette fallback.
 */
package pl.ixnolix.qsoradar.digital.ft8

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import pl.ixnolix.qsoradar.digital.WaterfallPalettes

class Ft8AdifTest {
    @Test
    fun `a logged QSO reads back from its ADIF record`() {
        val qso = Ft8Sequencer.Qso("<K1ABC/P>", "FN42", -8, -10, 1_765_872_135_000L, 1504f, 1_765_872_193_000L)
        val adif = Ft8Adif.header() + Ft8Adif.record(qso, "SP5ABC", "KO02", 14_074_000L)
        val r = AdifReader.records(adif).single()
        assertEquals("K1ABC/P", r["CALL"])
        // The −8 report comes back with two digits and its sign.
        assertEquals("-08", r["RST_SENT"])
        // Dial plus audio offset: 14,074,000 + 1504 = 14,075,504 Hz, written in MHz as 14.075504.
        assertEquals("14.075504", r["FREQ"])
        assertEquals("20m", r["BAND"]?.lowercase())
        assertEquals("080215", r["TIME_ON"])
        assertEquals("SP5ABC", r["STATION_CALLSIGN"])
    }

    @Test
    fun `locators, bands and palettes`() {
        assertEquals(Maidenhead.LatLon(51.5, 19.0), Maidenhead.center("jo91"))
        // RR73 is not taken as a locator.
        assertEquals(null, Maidenhead.center("RR73"))
        val km = Maidenhead.distanceKm(Maidenhead.center("KO02")!!, Maidenhead.center("FN42")!!)
        assertEquals(6_560.0, km, 60.0)
        assertEquals("20m", HamBand.of(14_074_000L))
        assertEquals(null, HamBand.of(14_400_000L))
        // The unknown id -1 falls back to BlueSdr.
        assertEquals(WaterfallPalettes.BlueSdr, WaterfallPalettes.byId(-1))
    }
}
