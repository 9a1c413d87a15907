/*
 * Turns a 77-bit payload into the 103 FT4 tone indices and then into float audio samples; callers
 * run tones() first and pass its result to synthesize(). tones() scrambles the payload, encodes
 * it, and places fixed sync blocks between two-bit data symbols read MSB-first from the codeword.
 * synthesize() builds a per-sample phase step from overlapping smoothed tone pulses, integrates it
 * into a sine, then tapers both ends.
 */
package pl.ixnolix.qsoradar.digital.ft8

/**
 * FT4 transmit: 77-bit payload → scrambled → [Ft8Encoder.codeword] → 103 four-FSK
 * tones → GFSK audio.
 *
 * The tone sequence is four 4-symbol Costas blocks plus Gray-mapped data symbols.
 * Synthesis uses a BT=1.0 GFSK pulse spanning three symbols and a one-symbol
 * raised-cosine ramp at each end of the waveform.
 */
object Ft4Encoder {

    /** The 103 tone indices 0..3 for a 77-bit [payload]. */
    fun tones(payload: ByteArray): IntArray {
        require(payload.size >= 10)
        val codeword = Ft8Encoder.codeword(Ft4Constants.scramble(payload))
        val tones = IntArray(Ft4Constants.NN)
        // Bit cursor into the codeword: the 103 − 16 = 87 data symbols take two bits each, so
        // exactly 174 codeword bits are read, with the MSB of each byte first.
        var bit = 0
        fun nextBit(): Int {
            val b = (codeword[bit / 8].toInt() shr (7 - bit % 8)) and 1
            bit++
            return b
        }
        for (i in 0 until Ft4Constants.NN) tones[i] = when (i) {
            in (0 until 4) -> Ft4Constants.COSTAS[0][i]
            in (33 until 37) -> Ft4Constants.COSTAS[1][i - 33]
            in (66 until 70) -> Ft4Constants.COSTAS[2][i - 66]
            in (99 until 103) -> Ft4Constants.COSTAS[3][i - 99]
            else -> {
                val b1 = nextBit()
                val b2 = nextBit()
                // The two bits form an index 0..3 (bits 1,0 give index 2), which GRAY_MAP turns
                // into the tone that is sent.
                Ft4Constants.GRAY_MAP[(b1 shl 1) or b2]
            }
        }
        return tones
    }

    /** Full waveform for [tones] at audio [f0Hz]. */
    fun synthesize(tones: IntArray, f0Hz: Double, sampleRate: Int): FloatArray {
        // Samples per 48 ms symbol: at 12000 Hz this is 576, so dphiPeak gives a tone spacing of
        // 12000/576 ≈ 20.83 Hz.
        val nsps = Math.round(sampleRate * Ft4Constants.SYMBOL_PERIOD).toInt()
        // Two extra symbols hold the three-symbol pulse of the last tone: for 103 tones at 12000
        // Hz this is 105·576 = 60480 samples, and the pulse of tone 102 ends exactly at the last
        // sample.
        val nwave = (tones.size + 2) * nsps
        // Frequency pulse: smooth[k] = gfskPulse(1.0, (k - 1.5·nsps) / nsps), 3·nsps taps
        val smooth = DoubleArray(3 * nsps) { k -> gfskPulse(1.0, (k - 1.5 * nsps) / nsps) }

        val dphiPeak = 2.0 * Math.PI / nsps
        val dphi = DoubleArray(nwave) { 2.0 * Math.PI * f0Hz / sampleRate }
        for ((j, tone) in tones.withIndex()) {
            val dp = dphiPeak * tone
            // Tone 0 adds nothing to the carrier f0Hz, so its pulse is skipped.
            if (dp == 0.0) continue
            val base = j * nsps
            for (k in 0 until 3 * nsps) dphi[base + k] += dp * smooth[k]
        }

        val wave = FloatArray(nwave)
        var phi = 0.0
        for (i in 0 until nwave) {
            // The sample is taken before the phase advances, so the waveform starts at sin(0) = 0;
            // the modulo keeps phi bounded over long waveforms.
            wave[i] = kotlin.math.sin(phi).toFloat()
            phi = (phi + dphi[i]) % (2.0 * Math.PI)
        }

        for (i in 0 until nsps) {
            // Rising half-cosine over the first symbol, from 0 toward 1; the next line applies the
            // mirrored falling half over the last symbol.
            val env = (1 - kotlin.math.cos(Math.PI * i / nsps)) / 2
            wave[i] *= env.toFloat()
            wave[nwave - nsps + i] *= ((1 + kotlin.math.cos(Math.PI * i / nsps)) / 2).toFloat()
        }
        return wave
    }

    // Gaussian frequency pulse with bandwidth-time product [bt] at time [t] (in symbols).
    private fun gfskPulse(bt: Double, t: Double): Double {
        val c = Math.PI * kotlin.math.sqrt(2.0 / kotlin.math.ln(2.0))
        // The difference of two erf values gives a rectangular pulse one symbol wide,
        // Gaussian-smoothed and centred at t = 0.
        return 0.5 * (erf(c * bt * (t + 0.5)) - erf(c * bt * (t - 0.5)))
    }

    // Polynomial approximation of the error function.
    private fun erf(x: Double): Double {
        // Odd symmetry: the approximation is evaluated at |x| and the sign is restored at the end.
        val sign = if (x < 0) -1.0 else 1.0
        val a = kotlin.math.abs(x)
        val t = 1.0 / (1.0 + 0.3275911 * a)
        val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t +
            0.254829592) * t * kotlin.math.exp(-a * a)
        return sign * y
    }
}
