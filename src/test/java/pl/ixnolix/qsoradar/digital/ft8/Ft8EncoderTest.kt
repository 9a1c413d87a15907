/*
 * Packs one message and compares its FT8 and FT4 tone sequences, joined as digit strings, with
 * fixed expected strings.
 */
package pl.ixnolix.qsoradar.digital.ft8

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class Ft8EncoderTest {
    /**
     * The `!!` fails both cases at once if the text does not pack.
     */
    private val payload = Ft8Message.pack("CQ K1ABC FN42")!!

    @Test
    fun `FT8 tones match the reference channel symbols`() {
        // The reference encoder's channel symbols for "CQ K1ABC FN42".
        val expected = "3140652" + "00000000100547670460602153343" + "3140652" +
            "73601104751700733474545513354" + "3140652"
        assertEquals(expected, Ft8Encoder.tones(payload).joinToString(""))
    }

    @Test
    fun `FT4 tones match the reference channel symbols`() {
        // The FT4 string is seven pieces in order: four four-digit blocks around three longer
        // ones.
        val expected = "0132" + "10331123303131102221131113022" + "1023" + "12233123312102031212002330321" +
            "2310" + "12123230230001201002333211330" + "3201"
        assertEquals(expected, Ft4Encoder.tones(payload).joinToString(""))
    }
}
