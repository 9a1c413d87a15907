package pl.ixnolix.qsoradar.digital.ft8

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PskLiveTest {
    private val spot = """{"sq":1,"f":14075123,"md":"FT8","rp":-12,"t":1765886400,"sc":"SP5ABC","sl":"KO02","rc":"K1ABC","rl":"FN42ab"}"""

    @Test
    fun `a spot of our call gives a report, another sender none`() {
        assertEquals(PskHeardMe.Report("K1ABC", "FN42ab", -12, 14_075_123L, 1_765_886_400L), PskLive.parseSpot(spot, "sp5abc"))
        assertNull(PskLive.parseSpot(spot, "SP9XYZ"))
    }
}
