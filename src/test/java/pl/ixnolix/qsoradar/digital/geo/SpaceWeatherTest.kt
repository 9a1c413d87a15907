/*
 * Tests SpaceWeather.fetch with a lookup from URL to canned body in place of the network. getValue
 * throws for any other URL, so fetch may ask only for the three known ones.
 */
package pl.ixnolix.qsoradar.digital.geo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpaceWeatherTest {
    private val answers = mapOf(
        SpaceWeather.KP_URL to """[["time_tag","Kp","a_running","station_count"],
            ["2026-12-15 21:00:00.000","3.67","22","8"],["2026-12-16 00:00:00.000","2.33","9","8"]]""",
        SpaceWeather.SFI_URL to """[{"time_tag":"2026-12-15T17:00:00","frequency":2800,"flux":151.2},
            {"time_tag":"2026-12-16T17:00:00","frequency":2800,"flux":148.9}]""",
        SpaceWeather.SSN_URL to """[{"time-tag":"2026-11","predicted_ssn":112.0},
            {"time-tag":"2026-12","predicted_ssn":108.4}]""",
    )
    private val now = java.time.Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()

    @Test
    fun `fetch gives the latest Kp and SFI and this month's SSN`() {
        // Kp and SFI come from the last row, with the Kp table's first row being its header. SSN
        // and ssnMonth come from the entry for the month of now.
        val d = SpaceWeather.fetch(now) { answers.getValue(it) }
        assertEquals(2.33, d.kp)
        assertEquals(148.9, d.sfi)
        assertEquals(108.4, d.ssn)
        assertEquals("2026-12", d.ssnMonth)
        assertNull(d.error)
    }

    @Test
    fun `a malformed answer fills error and keeps the rest`() {
        // The Kp body is cut off mid-array, so it fails to parse: kp stays null and error starts
        // with the source name "Kp:", while SFI is still filled in.
        val d = SpaceWeather.fetch(now) { if (it == SpaceWeather.KP_URL) "[[\"time_tag\",\"Kp\"" else answers.getValue(it) }
        assertNull(d.kp)
        assertEquals(148.9, d.sfi)
        assertNotNull(d.error)
        assertTrue(d.error!!.startsWith("Kp:"))
    }
}
