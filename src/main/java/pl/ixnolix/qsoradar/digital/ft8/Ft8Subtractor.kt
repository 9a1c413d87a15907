/*
 * Removes a decoded FT8 signal from a 12 kHz sample buffer in place, so that weaker signals
 * underneath can be decoded. It rebuilds the 79-symbol GFSK baseband from the tone list. It then
 * refines the start sample and carrier frequency by maximizing the sync-symbol correlation in
 * score, and subtracts a reconstruction whose complex amplitude is tracked by a sliding average.
 */
package pl.ixnolix.qsoradar.digital.ft8

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Ft8Subtractor {
    private const val RATE = 12000
    /**
     * Samples per symbol at 12 kHz, so one symbol lasts 160 ms and NWAVE spans all 79 symbols.
     */
    private const val NSPS = 1920
    private const val NWAVE = 79 * NSPS
    private const val LPF = 4001

    /**
     * Subtract an estimated copy of the decoded signal from [x]. The amplitude is estimated
     * per-sample with an LPF-sample moving average;
     * the reference waveform is the recorded GFSK tone phases at the refined (f0, dt).
     */
    fun subtract(x: FloatArray, tones: IntArray, f0Hz: Double, startSec: Double) {
        // Unit complex reference: rectangular per-sample GFSK baseband.
        val dphi = Ft8Encoder.phaseIncrements(tones, 0.0, RATE)    // f0=0 → GFSK only
        val cosr = DoubleArray(NWAVE)
        val sinr = DoubleArray(NWAVE)
        var cr = 1.0; var ci = 0.0
        // Accumulates the GFSK phase by rotating a unit phasor with Taylor terms instead of
        // calling cos and sin per sample.
        for (i in 0 until NWAVE) {
            cosr[i] = cr; sinr[i] = ci
            val p = dphi[i]
            val p2 = p * p
            val kc = 1 - p2 / 2 + p2 * p2 / 24            // cos(p)
            val ks = p * (1 - p2 / 6 + p2 * p2 / 120)     // sin(p)
            val nr = cr * kc - ci * ks
            ci = cr * ks + ci * kc
            cr = nr
            // Renormalize periodically to stop the recurrence drifting in magnitude.
            if ((i and 1023) == 1023) { val m = 1.0 / sqrt(cr * cr + ci * ci); cr *= m; ci *= m }
        }

        // Refine dt coarsely, then f0, then dt finely.
        var bestStart = (startSec * RATE).roundToInt()
        var bestF = f0Hz
        var best = -1.0
        val s0 = bestStart
        // Coarse timing tries nine offsets 144 samples (12 ms) apart, covering ±48 ms. best starts
        // at -1 because scores are sums of squares, so the first candidate always wins.
        for (d in -4..4) {
            val st = s0 + d * 144
            val s = score(x, cosr, sinr, st, bestF)
            if (s > best) { best = s; bestStart = st }
        }
        val f00 = bestF
        best = -1.0
        var k = -7
        // Frequency search tries fifteen steps of 0.25 Hz, ±1.75 Hz around f0, at the coarse
        // start.
        while (k <= 7) {
            val f = f00 + k * 0.25
            val s = score(x, cosr, sinr, bestStart, f)
            if (s > best) { best = s; bestF = f }
            k++
        }
        val s1 = bestStart
        best = -1.0
        // Fine timing tries seven offsets 24 samples (2 ms) apart at the refined frequency.
        for (d in -3..3) {
            val st = s1 + d * 24
            val s = score(x, cosr, sinr, st, bestF)
            if (s > best) { best = s; bestStart = st }
        }

        // Final complex reference at the refined f0, then subtract with a moving-average complex gain.
        val w = 2 * PI * bestF / RATE
        val crefR = DoubleArray(NWAVE)
        val crefI = DoubleArray(NWAVE)
        val prefR = DoubleArray(NWAVE + 1)
        val prefI = DoubleArray(NWAVE + 1)
        var rr = 1.0; var ri = 0.0
        val pr = cos(w); val pi = sin(w)
        // Prefix sums of x times the conjugate reference make any window's correlation two
        // subtractions. Samples outside x count as zero.
        for (i in 0 until NWAVE) {
            val ar = cosr[i] * rr - sinr[i] * ri; val ai = sinr[i] * rr + cosr[i] * ri
            crefR[i] = ar; crefI[i] = ai
            val n = bestStart + i
            val xv = if (n in x.indices) x[n].toDouble() else 0.0
            prefR[i + 1] = prefR[i] + xv * ar
            prefI[i + 1] = prefI[i] - xv * ai            // conj(ref) → coefficient estimate
            val nr = rr * pr - ri * pi; ri = rr * pi + ri * pr; rr = nr
        }
        val half = LPF / 2
        for (i in 0 until NWAVE) {
            val n = bestStart + i
            if (n !in x.indices) continue
            // The window is clipped to the waveform: at i = 0 it spans samples 0..2000, so cnt is
            // 2001 rather than 4001.
            val a = maxOf(0, i - half); val b = minOf(NWAVE, i + half + 1)
            val cnt = (b - a).toDouble()
            // The factor 2 restores full amplitude, since a real sinusoid correlated with one
            // complex exponential yields half of it.
            val cohR = 2 * (prefR[b] - prefR[a]) / cnt
            val cohI = 2 * (prefI[b] - prefI[a]) / cnt
            val est = (cohR * crefR[i] - cohI * crefI[i]).toFloat()
            x[n] -= est
        }
    }

    /** Tone-consistent energy of [x] against the current reference at (start, f0) — higher ⇒ better fit. */
    private fun score(x: FloatArray, cosr: DoubleArray, sinr: DoubleArray, start: Int, f0Hz: Double): Double {
        var sum = 0.0
        val w = 2 * PI * f0Hz / RATE
        // Only the three 7-symbol sync blocks (symbols 0-6, 36-42 and 72-78) are used, and squared
        // magnitudes are summed per symbol, so phase may differ between symbols.
        for (block in 0 until 3) {
            for (j in 0 until 7) {
                val sym = block * 36 + j                     // sync symbols only
                var re = 0.0; var im = 0.0
                val aStart = sym * NSPS
                var cr = cos(w * aStart); var ci = sin(w * aStart)
                val pr = cos(w); val pi = sin(w)
                for (k in aStart until aStart + NSPS) {
                    val n = start + k
                    if (n in x.indices) {
                        val ar = cosr[k] * cr - sinr[k] * ci; val ai = sinr[k] * cr + cosr[k] * ci
                        re += x[n] * ar; im -= x[n] * ai
                    }
                    val nr = cr * pr - ci * pi; ci = cr * pi + ci * pr; cr = nr
                }
                sum += re * re + im * im
            }
        }
        return sum
    }
}
