/*
 * Computes an unnormalized forward DFT, with exponent -2πi·k·n/size, in place on separate real and
 * imaginary arrays. The size is factored into radices 4, 2, 3, 5 and 7. The input is first
 * scattered into digit-reversed order in the work buffers. Each stage then reads the work buffers,
 * applies twiddles and a butterfly, and writes into the caller's arrays, which are copied back as
 * the next stage's input. The buffers are instance fields, so one instance must not run forward on
 * two threads at once.
 */
package pl.ixnolix.qsoradar.digital.ft8

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Mixed-radix (2,3,4,5,7) complex FFT in split re/im double arrays.
 *
 * Precomputed once per size: digit-reversal permutation and twiddle tables.
 */
class Ft8Fft(val size: Int) {
    /**
     * Fours are taken first, so 1920 factors as [4, 4, 4, 2, 3, 5].
     */
    private val factors = factorize(size)
    private val cosTable = DoubleArray(size) { cos(-2 * PI * it / size) }
    private val sinTable = DoubleArray(size) { sin(-2 * PI * it / size) }
    // input[i] goes to output[permutation[i]] (generalized digit reversal)
    private val permutation = IntArray(size)
    // work buffers holding the input of each pass
    private val workRe = DoubleArray(size)
    private val workIm = DoubleArray(size)
    private val tRe = DoubleArray(8) // stage butterfly temporaries, sized for radices up to 8
    private val tIm = DoubleArray(8)

    /**
     * Position is i with its mixed-radix digits reversed. For size 6 with factors [2, 3], i = 1
     * goes to 3 and i = 2 goes to 1.
     */
    init {
        for (i in 0 until size) {
            var rest = i
            var stride = size
            var position = 0
            for (f in factors) {
                stride /= f
                position += (rest % f) * stride
                rest /= f
            }
            permutation[i] = position
        }
    }

    fun forward(re: DoubleArray, im: DoubleArray) {
        // permute input into work buffers (natural input -> digit-reversed working order)
        for (i in 0 until size) {
            workRe[permutation[i]] = re[i]
            workIm[permutation[i]] = im[i]
        }
        var len = 1
        // Stages run from the last factor to the first; len is the length of the sub-DFTs already
        // merged, growing 1, p, p·p′ and so on until it reaches size.
        for (stage in factors.indices.reversed()) {
            val p = factors[stage]
            val nlast = len * p
            val step = size / nlast
            val pStep = size / p
            var base = 0
            while (base < size) {
                for (k in 0 until len) {
                    var twIdx = 0
                    // Input r at sub-DFT position k is multiplied by W^(r·k·step), where step =
                    // size/nlast. The largest exponent, (len-1)(p-1)·size/nlast, stays below size,
                    // so no wrap is needed.
                    val twStep = k * step
                    for (r in 0 until p) {
                        val idx = base + k + r * len
                        val wr = cosTable[twIdx]
                        val wi = sinTable[twIdx]
                        tRe[r] = workRe[idx] * wr - workIm[idx] * wi
                        tIm[r] = workRe[idx] * wi + workIm[idx] * wr
                        twIdx += twStep
                    }
                    val out = base + k
                    // Writes base+k+s·len for s in 0 until p, the same slots the inputs came from,
                    // but in the other arrays, so reads and writes never overlap.
                    butterfly(p, len, pStep, re, im, out)
                }
                base += nlast
            }
            // the pass output becomes the next pass input
            if (stage > 0) {
                System.arraycopy(re, 0, workRe, 0, size)
                System.arraycopy(im, 0, workIm, 0, size)
            }
            len = nlast
        }
    }

    private fun butterfly(p: Int, len: Int, pStep: Int, dstRe: DoubleArray, dstIm: DoubleArray, out: Int) {
        when (p) {
            2 -> {
                dstRe[out] = tRe[0] + tRe[1]; dstIm[out] = tIm[0] + tIm[1]
                dstRe[out + len] = tRe[0] - tRe[1]; dstIm[out + len] = tIm[0] - tIm[1]
            }
            4 -> {
                val t0r = tRe[0] + tRe[2]; val t0i = tIm[0] + tIm[2]
                val t1r = tRe[0] - tRe[2]; val t1i = tIm[0] - tIm[2]
                val t2r = tRe[1] + tRe[3]; val t2i = tIm[1] + tIm[3]
                val t3r = tRe[1] - tRe[3]; val t3i = tIm[1] - tIm[3]
                dstRe[out] = t0r + t2r; dstIm[out] = t0i + t2i
                // Forward radix 4 multiplies the odd difference by -i, so t1 − i·t3 gives a real
                // part of t1r + t3i and an imaginary part of t1i − t3r.
                dstRe[out + len] = t1r + t3i; dstIm[out + len] = t1i - t3r
                dstRe[out + 2 * len] = t0r - t2r; dstIm[out + 2 * len] = t0i - t2i
                dstRe[out + 3 * len] = t1r - t3i; dstIm[out + 3 * len] = t1i + t3r
            }
            else -> for (s in 0 until p) {
                var accRe = 0.0
                var accIm = 0.0
                var twIdx = 0
                val twStep = s * pStep
                for (r in 0 until p) {
                    val wr = cosTable[twIdx]
                    val wi = sinTable[twIdx]
                    accRe += tRe[r] * wr - tIm[r] * wi
                    accIm += tRe[r] * wi + tIm[r] * wr
                    twIdx += twStep
                    if (twIdx >= size) twIdx -= size
                }
                dstRe[out + s * len] = accRe
                dstIm[out + s * len] = accIm
            }
        }
    }

    private companion object {
        fun factorize(n: Int): IntArray {
            val out = mutableListOf<Int>()
            var v = n
            for (f in intArrayOf(4, 2, 3, 5, 7)) {
                while (v % f == 0) {
                    out += f
                    v /= f
                }
            }
            // Any leftover factor other than 2, 3, 5 or 7 rejects the size at construction.
            require(v == 1) { "FFT size $n has unsupported prime factors" }
            return out.toIntArray()
        }
    }
}
