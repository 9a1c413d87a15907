/*
 * Converts a stream of float samples from inRate to outRate and emits each output sample once
 * enough later input has arrived. push stores the input in a 4096-entry ring indexed by absolute
 * count, and sample applies a Hann-windowed sinc over 2*halfTaps neighbours.
 */
package pl.ixnolix.qsoradar.digital.ft8

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Streaming windowed-sinc resampler for arbitrary input buffer sizes.
 *
 * Kernel cutoff scales with the rate ratio when downsampling; upsampling keeps the input's band.
 * History is a fixed circular buffer indexed by absolute input count, so memory stays bounded for
 * an unbounded stream.
 */
class StreamResampler(
    private val inRate: Int,
    private val outRate: Int,
    private val halfTaps: Int = 16,
) {
    /**
     * For 48000 in and 12000 out, step is 4 inputs per output and cutoff is 0.1125 cycles per
     * input sample, just below the output Nyquist of 0.125.
     */
    private val step = inRate.toDouble() / outRate
    private val cutoff = 0.45 * minOf(outRate, inRate) / inRate

    private val history = FloatArray(4096)
    private var count = 0L            // total input samples pushed
    private var nextOut = 0.0          // input position (absolute index) of next output sample

    /** Total input samples consumed so far. */
    val inputCount: Long get() = count

    /** Input index of the very first output sample (a fixed offset from the start). */
    val firstOutputInput: Double get() = halfTaps.toDouble()

    init { reset() }

    fun reset() {
        count = 0L
        nextOut = halfTaps.toDouble()
    }

    /** Push `length` samples; emit every complete output sample via [emit]. */
    fun push(input: FloatArray, length: Int, emit: (Float) -> Unit) {
        for (i in 0 until length) {
            history[(count % history.size).toInt()] = input[i]
            count++
            while (nextOut + halfTaps < count) {
                emit(sample(nextOut))
                nextOut += step
            }
        }
    }

    private fun sample(pos: Double): Float {
        val center = floor(pos).toLong()
        var acc = 0.0
        var norm = 0.0
        for (k in (center - halfTaps + 1)..(center + halfTaps)) {
            if (k < 0 || k >= count) continue
            val x = pos - k
            val w = 0.5 + 0.5 * cos(PI * x / halfTaps)
            val h = (if (x == 0.0) 2 * cutoff else sin(2 * PI * cutoff * x) / (PI * x)) * w
            acc += h * history[(k % history.size).toInt()]
            norm += h
        }
        // Dividing by the sum of the taps keeps unit DC gain, including near the start where taps
        // before index 0 are skipped.
        return if (norm == 0.0) 0f else (acc / norm).toFloat()
    }
}
