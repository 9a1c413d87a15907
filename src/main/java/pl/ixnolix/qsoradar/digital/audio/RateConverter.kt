/*
 * Resamples a stream of float samples to another rate and returns the output one value at a time
 * through a callback. Each input goes into a 4096-entry ring indexed by the running input count.
 * After every input, push emits each output position whose whole tap window has arrived, then
 * advances that position by the rate ratio. reset clears the ring and rewinds both counters.
 */
package pl.ixnolix.qsoradar.digital.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Causal, streaming sample-rate converter: windowed-sinc interpolation with an
 * anti-aliasing cutoff when downsampling. Pure Kotlin; state (history ring, read
 * position) is kept across [push] calls so it can be fed chunk by chunk forever.
 */
class RateConverter(
    inRate: Int,
    outRate: Int,
    private val halfTaps: Int = 16,
) {
    private val step = inRate.toDouble() / outRate   // input samples per output sample
    /**
     * Cutoff is in cycles per input sample, taken from the lower rate; 48000→44100 gives
     * 0.45·44100/48000 ≈ 0.413.
     */
    private val cutoff = 0.45 * minOf(inRate, outRate) / inRate

    private val history = FloatArray(4096)
    private var count = 0L                 // input samples received so far
    /**
     * Starting halfTaps in gives the first output a full left window, so the output lags the input
     * by about halfTaps samples.
     */
    private var nextOut = halfTaps.toDouble() // position of the next output sample

    fun reset() {
        history.fill(0f); count = 0; nextOut = halfTaps.toDouble()
    }

    fun push(input: FloatArray, length: Int, emit: (Float) -> Unit) {
        for (n in 0 until length) {
            history[(count % history.size).toInt()] = input[n]
            count++
            while (nextOut + halfTaps < count) {
                emit(sample(nextOut))
                nextOut += step
            }
        }
    }

    private fun sample(pos: Double): Float {
        val base = floor(pos).toLong()
        var acc = 0.0
        var norm = 0.0
        for (k in (base - halfTaps + 1)..(base + halfTaps)) {
            if (k < 0 || k >= count) continue
            val x = pos - k
            val w = 0.5 + 0.5 * cos(PI * x / halfTaps)          // Hann window
            val h = if (x == 0.0) 2 * cutoff
            else sin(2 * PI * cutoff * x) / (PI * x)            // low-pass sinc
            val v = h * w
            acc += v * history[(k % history.size).toInt()]
            norm += v
        }
        // Dividing by the summed weights keeps unity gain at DC, including where taps before the
        // first input are skipped.
        return if (norm == 0.0) 0f else (acc / norm).toFloat()
    }
}
