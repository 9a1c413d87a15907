/*
 * Holds the fixed FT4 frame layout and a helper that XORs a payload with the scrambler sequence.
 * The decoder uses these to find the sync and data symbols and to map tones to bit pairs.
 */
package pl.ixnolix.qsoradar.digital.ft8

/**
 * Protocol constants for FT4: 103 channel symbols, 87 of which carry the 174 LDPC bits as two
 * Gray-mapped bits per 4-FSK tone, plus four 4×4 Costas sync arrays spaced 33 symbols apart.
 *
 * The message layout and the CRC are shared with FT8, so [Ft8Message] and [Ft8Crc] are reused;
 * FT4 differs in the XOR scrambler, the Gray bit-pair→tone map and the 48 ms symbol period.
 */
object Ft4Constants {
    const val NN = 103 // total channel symbols
    const val ND = 87 // data/payload symbols
    const val LENGTH_SYNC = 4 // 4×4 Costas array
    const val NUM_SYNC = 4 // four Costas arrays
    /**
     * The arrays start at symbols 0, 33, 66 and 99, so the last one ends at 103 = NN, which leaves
     * 103 − 16 = 87 data symbols.
     */
    const val SYNC_OFFSET = 33 // Costas-to-Costas spacing in symbols

    val COSTAS: Array<IntArray> = arrayOf(
        intArrayOf(0, 1, 3, 2),
        intArrayOf(1, 0, 2, 3),
        intArrayOf(2, 3, 1, 0),
        intArrayOf(3, 2, 0, 1),
    )

    /** Gray map: the array index is the decimal value of the 2 bits, the element is the tone. */
    val GRAY_MAP = intArrayOf(0, 1, 3, 2)

    /** 10-byte XOR scrambler sequence. */
    val XOR: IntArray = intArrayOf(74, 94, 137, 180, 176, 138, 121, 85, 190, 40)

    /** Symbol duration in seconds; the sample rate is [Ft4Decoder.SAMPLE_RATE]. */
    const val SYMBOL_PERIOD = 0.048

    /**
     * Only the first 10 bytes of payload are read, so it needs at least 10. XOR is its own
     * inverse, so the same call both applies and removes the scrambling.
     */
    fun scramble(payload: ByteArray): ByteArray = ByteArray(10) { i -> (payload[i].toInt() xor XOR[i]).toByte() }
}
