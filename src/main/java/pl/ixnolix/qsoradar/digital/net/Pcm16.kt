/*
 * Converts between little-endian 16-bit PCM bytes and floats near -1..1. Decoding averages
 * interleaved channels into one mono value per frame, and encoding appends two bytes per sample to
 * a stream.
 */
package pl.ixnolix.qsoradar.digital.net

import java.io.ByteArrayOutputStream

/** PCM16 little-endian ↔ float helpers. */
object Pcm16 {
    fun toFloats(pcm: ByteArray, offset: Int, length: Int, channels: Int = 1): FloatArray {
        // Trailing bytes that do not fill a whole frame are dropped; e.g. length 7 with 2 channels
        // gives 1 sample.
        val n = length / (2 * channels)
        val out = FloatArray(n)
        for (i in 0 until n) {
            var acc = 0f
            for (c in 0 until channels) {
                val p = offset + 2 * (i * channels + c)
                val s = (((pcm[p + 1].toInt() shl 8) or (pcm[p].toInt() and 0xFF)).toShort()).toFloat()
                acc += s / 32768f
            }
            out[i] = acc / channels
        }
        return out
    }

    fun fromFloat(s: Float, out: ByteArrayOutputStream) {
        // Values outside -1..1 clamp, e.g. 1.5 gives 32767.
        val v = Math.round(s * 32767f).coerceIn(-32768, 32767)
        out.write(v and 0xFF)
        out.write((v shr 8) and 0xFF)
    }
}
