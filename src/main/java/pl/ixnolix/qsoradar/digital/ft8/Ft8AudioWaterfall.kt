/*
 * Turns a stream of audio samples into a scrolling ARGB spectrogram. add() writes each sample into
 * a ring buffer; once the buffer is full, every hop samples row() windows the last nfft samples,
 * runs an FFT, converts the bins to dB and paints them as the new top row. All changes to the
 * buffer and bitmap happen under the object's lock, so snapshot() copies a consistent frame, and
 * readers poll version to know when to copy again. The bin spacing assumes 12000 Hz audio.
 */
package pl.ixnolix.qsoradar.digital.ft8

import kotlin.math.log10
import kotlin.math.sin
import pl.ixnolix.qsoradar.digital.WaterfallPalettes

/**
 * Live audio waterfall for the FT8 RX mode: every captured sample feeds here,
 * rows are produced by a 2048-point Hann FFT taken every [hop] samples (~5.9
 * rows/s at 12000 Hz), and a display bitmap (newest row on top) is fetched
 * when [version] changes.
 *
 * Display-only.
 */
class Ft8AudioWaterfall(
    /** Display rows kept (newest first). */
    val rows: Int = 120,
    /** Audio span shown on X, 0..maxHz. */
    val maxHz: Int = 3000,
    /** Samples between rows (2048 ≈ 5.9 rows/s at 12000 Hz). */
    private val hop: Int = 2048,
    /** FFT size. */
    private val nfft: Int = 2048,
) {
    /** Bumped whenever the display bitmap changes. */
    @Volatile
    var version: Long = 0L
        private set

    /**
     * 12000/2048 ≈ 5.86 Hz per bin; with maxHz 3000 this gives 512 columns.
     */
    val binHz = 12000.0 / nfft
    val columns: Int = (maxHz / binHz).toInt()

    private val fft = Ft8Fft(nfft)
    /**
     * Hann window written as sin², which equals (1 − cos(2πi/n))/2.
     */
    private val window = DoubleArray(nfft) { val s = sin(Math.PI * it / nfft); s * s }
    private val history = FloatArray(nfft)
    private var head = 0
    private var filled = 0
    private var sinceRow = 0

    /** Painted ARGB pixels, width=[columns], newest row first. Guarded by `this`. */
    private val pixels = IntArray(rows * columns) { 0xFF000510.toInt() }

    private val lut = WaterfallPalettes.BlueSdr.lut

    /** Tap receiving each fresh row's raw per-bin dB magnitudes (called on the thread feeding [add]). */
    @Volatile
    var onRow: ((FloatArray) -> Unit)? = null

    /** Feed one audio sample (capture-callback thread). Emits a row per [hop]. */
    @Synchronized
    fun add(sample: Float) {
        history[head] = sample
        // After the write, head points at the oldest sample, which row() relies on to read the
        // buffer in time order.
        head = (head + 1) % nfft
        if (filled < nfft) filled++
        sinceRow++
        if (sinceRow >= hop && filled == nfft) {
            sinceRow = 0
            row()
        }
    }

    @Synchronized
    fun clear() {
        pixels.fill(0xFF000510.toInt())
        // Old samples stay in history, but filled = 0 forces a full refill before the next row.
        filled = 0
        sinceRow = 0
        head = 0
        version++
    }

    /** Copy of the display bitmap. */
    @Synchronized
    fun snapshot(): IntArray = pixels.copyOf()

    private fun row() {
        val re = DoubleArray(nfft)
        // Reads from the oldest sample to the newest, starting at head, so the window lines up
        // with the time order.
        for (i in 0 until nfft) re[i] = history[(head + i) % nfft] * window[i]
        val im = DoubleArray(nfft)
        fft.forward(re, im)

        val db = FloatArray(columns) { i ->
            val p = re[i] * re[i] + im[i] * im[i] + 1e-12
            10f * log10(p.toFloat())
        }
        val sorted = db.copyOf()
        sorted.sort()
        // Rank-based floor: with 512 columns it is the value at index 170 of the sorted dB list,
        // so it follows changes in gain.
        val floor = sorted[sorted.size / 3] // one third of spectrum ≈ noise floor
        // onRow runs while the lock is held, so a slow callback delays add() and snapshot().
        onRow?.invoke(db)

        // Shift the bitmap down one row; the new row goes at index 0.
        System.arraycopy(pixels, 0, pixels, columns, (rows - 1) * columns)
        for (c in 0 until columns) {
            // Maps floor − 3 dB .. floor + 27 dB onto 0..1; a bin 12 dB above the floor gives (12
            // + 3)/30 = 0.5 and palette index 127.
            val v = ((db[c] - floor + 3f) / 30f).coerceIn(0f, 1f)
            pixels[c] = lut[(v * 255).toInt()]
        }
        version++
    }
}
