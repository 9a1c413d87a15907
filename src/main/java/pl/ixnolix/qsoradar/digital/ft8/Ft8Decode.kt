/*
 * Holds one decoded FT8 message; equality and hashing use only text and frequency, so SNR, DT and
 * payload are ignored.
 */
package pl.ixnolix.qsoradar.digital.ft8

data class Ft8Decode(
    val text: String,
    val snrDb: Int,
    val dtSeconds: Float,
    val frequencyHz: Float,
    val payload: ByteArray
) {
    override fun equals(other: Any?): Boolean = other is Ft8Decode && other.text == text && other.frequencyHz == frequencyHz
    override fun hashCode(): Int = text.hashCode() * 31 + frequencyHz.hashCode()
}
