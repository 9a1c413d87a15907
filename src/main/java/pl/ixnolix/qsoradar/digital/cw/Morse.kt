/*
 * Holds the Morse table both ways: the decoder turns a dot/dash string into its character, and the
 * transmitter looks up the code of each character it sends.
 */
package pl.ixnolix.qsoradar.digital.cw

/** International Morse code: letters, digits and the usual punctuation. */
object Morse {
    /** Character → code, as dots and dashes. */
    val codes: Map<Char, String> = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
        'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
        'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
        'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
        'Y' to "-.--", 'Z' to "--..",
        '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
        '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
        '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '/' to "-..-.", '=' to "-...-",
        '+' to ".-.-.", '-' to "-....-", '(' to "-.--.", ')' to "-.--.-", '\'' to ".----.",
        ':' to "---...", '"' to ".-..-.", '@' to ".--.-.", '!' to "-.-.--",
    )

    private val chars: Map<String, Char> = codes.entries.associate { (c, code) -> code to c }

    /** ".-" gives "A"; a code that is not in the table gives "*". */
    fun decode(code: String): String = chars[code]?.toString() ?: "*"
}
