/*
 * Computes and places the 14-bit CRC that protects a 77-bit FT8 payload. withCrc() copies the
 * payload into a 12-byte buffer, zeroes bits 77..90, runs compute() over the first 82 bits and
 * writes the CRC into bits 77..90, which extract() reads back.
 */
package pl.ixnolix.qsoradar.digital.ft8

/**
 * FT8 14-bit CRC (poly 0x2757, non-reflected) over the first 82 bits of the
 * a91 buffer: the 77 payload bits followed by zero bits, with the CRC field
 * cleared before computing.
 */
object Ft8Crc {
    private const val TOP_BIT = 1 shl 13 // 0x2000
    private const val POLY = 0x2757

    /** CRC-14 over the first [numBits] bits of [message] (MSB-first). */
    fun compute(message: ByteArray, numBits: Int): Int {
        var remainder = 0
        var byteIndex = 0
        for (bit in 0 until numBits) {
            if (bit % 8 == 0) {
                // Shifting by 6 puts the byte's top bit at bit 13, the position tested below, so
                // bits are consumed MSB first.
                remainder = remainder xor ((message[byteIndex].toInt() and 0xFF) shl 6)
                byteIndex++
            }
            // Bits above 13 are never tested, only pushed upward, and the final mask drops them.
            remainder = if (remainder and TOP_BIT != 0) (remainder shl 1) xor POLY else remainder shl 1
        }
        return remainder and 0x3FFF
    }

    /** Extract the 14-bit CRC field from a91 bytes 9–11. */
    fun extract(a91: ByteArray): Int =
        ((a91[9].toInt() and 0x07) shl 11) or
            ((a91[10].toInt() and 0xFF) shl 3) or
            ((a91[11].toInt() and 0xFF) shr 5)

    /** 10-byte 77-bit [payload] → 12-byte a91 with the 14-bit CRC appended. */
    fun withCrc(payload: ByteArray): ByteArray {
        val a91 = ByteArray(12)
        System.arraycopy(payload, 0, a91, 0, 10)
        a91[9] = (a91[9].toInt() and 0xF8).toByte() // clear the last 3 bits before CRC
        a91[10] = 0
        // 82 bits are the 77 payload bits plus five zero bits.
        val crc = compute(a91, 82)
        // crc shr 11 is at most 7, so it fills the three cleared low bits of byte 9; the next two
        // lines store CRC bits 10..3 in byte 10 and bits 2..0 at the top of byte 11, matching
        // extract().
        a91[9] = (a91[9].toInt() or (crc shr 11)).toByte()
        a91[10] = (crc shr 3).toByte()
        a91[11] = (crc shl 5).toByte()
        return a91
    }
}
