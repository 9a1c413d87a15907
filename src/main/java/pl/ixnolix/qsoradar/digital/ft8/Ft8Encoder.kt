/*
 * Turns a packed FT8 payload into transmit audio. tones appends the CRC, builds the 174-bit LDPC
 * codeword and maps it three bits at a time onto 79 tone indices framed by three Costas sync
 * blocks. synthesize takes the sine of the phase from phase, which integrates the per-sample
 * frequency steps from phaseIncrements. Those steps are a sum of Gaussian-shaped pulses, cached
 * per sample rate in a concurrent map, the only state the object keeps.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * FT8 transmit encoder: a packed payload to the 79-symbol tone sequence and the synthesized
 * 160 ms/symbol GFSK waveform.
 */
object Ft8Encoder {

    /**
     * Same CRC and parity path as tones, returning the raw 22-byte codeword instead of tones.
     */
    internal fun codeword(payload: ByteArray): ByteArray {
        val a91 = Ft8Crc.withCrc(payload)
        return encode174(a91)
    }

    fun tones(payload: ByteArray): IntArray {
        require(payload.size >= 10)
        val a91 = Ft8Crc.withCrc(payload)
        val codeword = encode174(a91)
        val tones = IntArray(79)
        var bit = 0
        // Reads codeword bits MSB first; the 58 data symbols take 3 bits each, which uses up
        // exactly the 174 codeword bits.
        fun nextBit(): Int {
            val b = (codeword[bit / 8].toInt() shr (7 - bit % 8)) and 1
            bit++
            return b
        }
        for (i in 0..78) {
            // Symbols 0–6, 36–42 and 72–78 are fixed Costas sync tones; every other symbol uses
            // its next three bits as a Gray-map index, e.g. bits 1,0,1 select GRAY_MAP[5].
            tones[i] = when (i) {
                in 0..6 -> Ft8Constants.COSTAS[i]
                in 36..42 -> Ft8Constants.COSTAS[i - 36]
                in 72..78 -> Ft8Constants.COSTAS[i - 72]
                else -> Ft8Constants.GRAY_MAP[(nextBit() shl 2) or (nextBit() shl 1) or nextBit()]
            }
        }
        return tones
    }

    /** Synthesizes the 12.64 s waveform from [f0Hz]. */
    fun synthesize(tones: IntArray, f0Hz: Double, sampleRate: Int): FloatArray {
        val phase = phase(tones, f0Hz, sampleRate)
        val out = FloatArray(phase.size) { sin(phase[it]).toFloat() }
        // edge ramps (1/8 symbol at either end) to avoid keying clicks on the air
        val nsps = out.size / tones.size
        // At 12000 Hz nsps is 1920, so a 240-sample raised-cosine ramp starts from zero at each
        // end.
        val ramp = nsps / 8
        for (i in 0 until ramp) {
            val w = ((1.0 - cos(PI * i / ramp)) / 2).toFloat()
            out[i] *= w
            out[out.size - 1 - i] *= w
        }
        return out
    }

    /** Transmitted instantaneous phase (rad) for [tones]. */
    fun phase(tones: IntArray, f0Hz: Double, sampleRate: Int): DoubleArray {
        val dphi = phaseIncrements(tones, f0Hz, sampleRate)
        val out = DoubleArray(dphi.size)
        var phi = 0.0
        for (k in dphi.indices) {
            out[k] = phi
            // out[k] is the phase before sample k's step, so the waveform starts at phase 0; the
            // modulo keeps the accumulated phase from growing large.
            phi = (phi + dphi[k]) % (2 * PI)
        }
        return out
    }

    /**
     * Per-sample phase increments: the GFSK-shaped tones are built in a buffer padded by one
     * symbol on either side, then shifted by one symbol to drop the pad.
     */
    fun phaseIncrements(tones: IntArray, f0Hz: Double, sampleRate: Int): DoubleArray {
        // Truncated, so 12000 Hz gives 1920 samples per symbol; dphiPeak then moves the frequency
        // by sampleRate/nsps, 6.25 Hz, per tone step.
        val nsps = (sampleRate * 0.16).toInt()
        val dphiPeak = 2 * PI / nsps
        val pulse = pulse(sampleRate) // 3*nsps taps
        val nwave = tones.size * nsps
        val dphi = DoubleArray(nwave + 2 * nsps) { 2 * PI * f0Hz / sampleRate }
        for (j in 0 until tones.size) {
            // Tone j's three-symbol pulse starts at padded symbol j, so it is centred on padded
            // symbol j+1, which becomes output symbol j after the shift; the last pulse ends
            // exactly at the buffer end.
            val ib = j * nsps
            val a = dphiPeak * tones[j]
            if (a != 0.0) {
                for (i in 0 until 3 * nsps) dphi[ib + i] += a * pulse[i]
            }
        }
        // pad symbols: the first tone extended before the start, the last tone after the end
        for (i in 0 until 2 * nsps) {
            // Taps from nsps onward belong to a copy of tone 0 centred on the front pad; taps 0
            // until 2*nsps belong to a copy of the last tone centred one symbol past the end.
            dphi[i] += dphiPeak * tones[0] * pulse[nsps + i]
            dphi[tones.size * nsps + i] +=
                dphiPeak * tones[tones.size - 1] * pulse[i]
        }
        return dphi.copyOfRange(nsps, nsps + nwave)
    }

    private fun pulse(sampleRate: Int): DoubleArray {
        // Taps cover t from -1.5 to +1.5 symbols around the pulse centre.
        return pulses.getOrPut(sampleRate) {
            val nsps = (sampleRate * 0.16).toInt()
            DoubleArray(3 * nsps) {
                gfskPulse(2.0, (it - 1.5 * nsps) / nsps) // bt = 2.0
            }
        }
    }

    private val pulses = ConcurrentHashMap<Int, DoubleArray>()

    private fun gfskPulse(bt: Double, t: Double): Double {
        val c = PI * sqrt(2.0 / ln(2.0))
        // A one-symbol rectangle smoothed by a Gaussian, given as the difference of two erf values
        // at the symbol edges t ± 0.5.
        return 0.5 * (erf(c * bt * (t + 0.5)) - erf(c * bt * (t - 0.5)))
    }

    /** Abramowitz & Stegun 7.1.26 (|error| < 1.5e-7). */
    private fun erf(x: Double): Double {
        // The polynomial holds for x >= 0, so the sign is taken out using erf(-x) = -erf(x).
        val sign = if (x < 0.0) -1.0 else 1.0
        val ax = kotlin.math.abs(x)
        val t = 1.0 / (1.0 + 0.3275911 * ax)
        val y = 1.0 - ((((1.061405429 * t - 1.453152027) * t + 1.421413741) * t - 0.284496736) * t +
            0.254829592) * t * kotlin.math.exp(-ax * ax)
        return sign * y
    }

    /** 174-bit codeword: the first 12 message bytes (MSB first) followed by 83 parity bits from bit 91. */
    private fun encode174(message: ByteArray): ByteArray {
        val codeword = ByteArray(22)
        for (j in 0..11) codeword[j] = message[j]
        // Byte 11 holds bits 88–95, so mask 0x10 there is bit 91. Parity is ORed in after the
        // message, which requires bits 91–95 of message byte 11 to be zero on entry. The 83 parity
        // bits end at bit 173 in byte 21.
        var colMask = 0x10
        var colIdx = 11
        for (i in 0 until 83) {
            var nsum = 0
            for (j in 0..11) {
                // XOR of the bit counts keeps their combined parity in the lowest bit, so nsum % 2
                // is the parity of the message ANDed with generator row i.
                nsum = nsum xor Integer.bitCount(message[j].toInt() and 0xFF and Ft8Constants.GENERATOR[i][j])
            }
            if (nsum % 2 != 0) codeword[colIdx] = (codeword[colIdx].toInt() or colMask).toByte()
            colMask = colMask ushr 1
            if (colMask == 0) {
                colMask = 0x80
                colIdx++
            }
        }
        return codeword
    }
}
