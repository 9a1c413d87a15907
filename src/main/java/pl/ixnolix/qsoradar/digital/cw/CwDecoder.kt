/*
 * Decodes Morse from audio one sample at a time. Each sample is mixed to baseband at toneHz and
 * low-passed, and every ENV_MS of samples the filtered power goes to envelope. envelope tracks
 * noise and signal levels in dB, decides key down or up with hysteresis and debounce, and passes
 * finished mark and gap lengths to markEnded and spaceEnded. Those keep a mark history whose
 * 2-means clusters set dotMs, dashMs and ditMs, which in turn retune the filter, the level
 * smoother and every timing threshold. spaceRunning turns the collected marks into text through
 * onText. process is not synchronized; the @Volatile fields are the ones meant to be read from
 * other threads.
 */
package pl.ixnolix.qsoradar.digital.cw

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sin

/**
 * Real-time CW (Morse) decoder. Push audio, get decoded text. No signal processing
 * dependencies; timing is derived from the number of audio samples processed.
 *
 * Pipeline per sample:
 *   1. Complex mix down to baseband at the target tone.
 *   2. Two cascaded single-pole low-pass filters → a narrow band-pass.
 *   3. Envelope (power) of the filtered I/Q.
 *   4. Adaptive threshold with hysteresis → key down/up.
 *   5. A small state machine measures dot/dash/gap timing, adapts the speed to the
 *      incoming operator, and emits decoded characters (and spaces).
 */
class CwDecoder(private val sampleRate: Int = 12000, toneHz: Double = 600.0, private val onText: (String) -> Unit) {

    /** The tone we're listening on. Setting it clamps to 100-3000 Hz. */
    @Volatile var toneHz: Double = toneHz
        set(value) { field = value.coerceIn(100.0, 3000.0); phaseStep = 2.0 * PI * field / sampleRate }

    // Complex mixer.
    private var phaseStep = 2.0 * PI * toneHz / sampleRate
    private var phase = 0.0
    /** Low-pass coefficient, retuned to the current speed. */
    private var alpha = alphaFor(60.0)
    private var i1 = 0.0; private var q1 = 0.0
    private var i2 = 0.0; private var q2 = 0.0

    // Envelope (2 ms ticks) + relative-SNR tracking: we track the in-band noise
    // floor and the key-down level, and key on the gap between them.
    private val envEvery = max(1, (sampleRate * ENV_MS / 1000).toInt())
    private var envCount = 0
    private var smooth = 0.0       // level smoother in dB (short, dit-scale τ)
    private var noiseDb = 0.0
    private var signalDb = -200.0  // high-tracker with decay; floored at noise
    private var levelInit = false
    private var warmupMs = 0.0     // suppress key events during warmup
    @Volatile var levelDb = -200.0; private set   // smoothed envelope, dB
    @Volatile var snrDb = 0.0; private set        // signalDb - noiseDb

    // Keying state machine (ms, measured in samples).
    private var key = false        // debounced key state the timing logic follows
    private var pending = 0        // ENV_MS ticks the detector disagrees with `key`
    private var runMs = 0.0
    private var charFlushed = true
    private var wordFlushed = true
    /** Debounced key state, readable from other threads. */
    @Volatile var keyed = false; private set

    // Speed tracker: a dash is ~3 dits; we bootstrap with a short/long split.
    private var dotMs = 60.0
    private var dashMs = 180.0

    /** Speed estimate: a dit lasts this long (≈ 1200 / WPM). Starts at 20 wpm. */
    @Volatile var ditMs = 60.0
        private set

    /**
     * For example, ditMs 60 gives 20 wpm.
     */
    fun getWpm(): Double = wpm(ditMs)

    /**
     * Cleared when spaceRunning decodes a character, and on reset.
     */
    private val letterMarks = ArrayList<Double>() // durations of elements in the current character

    /** True if a mark should be read as a dot (Morse) rather than a dash. */
    private fun isDot(ms: Double): Boolean = if (!clustered && ewmaDotGapMs != null)
        /**
         * When there is a gap EWMA but no cluster split, a mark shorter than twice the gap is a
         * dot. Otherwise the nearer centre in log ratio wins: with 60/180, a 100 ms mark gives
         * |ln(100/60)| = 0.51 against |ln(100/180)| = 0.59, so it is a dot.
         */
        ms < 2.0 * ewmaDotGapMs!!
    else kotlin.math.abs(kotlin.math.ln(ms / dotMs)) <= kotlin.math.abs(kotlin.math.ln(ms / dashMs))

    private fun alphaFor(dit: Double): Double {
        // A 60 ms dit gives 66.7 Hz; dits of 100 ms or more get 40 Hz, and dits of 40 ms or less
        // get 100 Hz.
        val fc = (4000.0 / dit).coerceIn(40.0, 100.0)        // cutoff in Hz, scaled to the dit length
        // Single-pole coefficient for cutoff fc; at 12 kHz and 66.7 Hz it is about 0.034.
        return 1.0 - exp(-2.0 * PI * fc / sampleRate)
    }

    fun reset() {
        // Phase, toneHz and the level values are left alone; because levelInit is false, the next
        // tick reseeds smooth, noise and signal from its first reading and restarts warmup.
        i1 = 0.0; q1 = 0.0; i2 = 0.0; q2 = 0.0
        envCount = 0; levelInit = false
        key = false; keyed = false; pending = 0; runMs = 0.0
        letterMarks.clear(); history.clear(); charFlushed = true; wordFlushed = true
        dotMs = 60.0; dashMs = 180.0; ditMs = 60.0; alpha = alphaFor(ditMs)
        clustered = false; ewmaDotGapMs = null
    }

    fun process(samples: FloatArray, length: Int = samples.size) {
        var n = 0
        while (n < length) { process(samples[n]); n++ }
    }

    fun process(sample: Float) {
        val x = sample.toDouble()
        // 1. complex mix to baseband
        val ci = x * cos(phase)
        // The negative sine multiplies by e^-jφ, which moves the tone at toneHz to 0 Hz, so the
        // low-pass acts as a band-pass around it.
        val cq = -x * sin(phase)
        // Keeping phase within one cycle holds cos/sin precision over long runs.
        phase += phaseStep; if (phase > 2.0 * PI) phase -= 2.0 * PI

        // 2. two complex single-pole LPFs (combined band-pass)
        i1 += alpha * (ci - i1); q1 += alpha * (cq - q1)
        i2 += alpha * (i1 - i2); q2 += alpha * (q1 - q2)

        // 3+4. envelope + adaptive threshold + state machine (once per tick)
        if (++envCount >= envEvery) {
            envCount = 0
            envelope(i2 * i2 + q2 * q2)   // plain power of the filtered I/Q
        }
    }

    private fun envelope(rawPowIn: Double) {
        // Once seeded, raw dB is floored 30 dB below the signal tracker, so deep nulls between
        // elements can pull the smoother down only so far.
        val rawDb = if (levelInit) db(rawPowIn).coerceAtLeast(signalDb - 30.0) else db(rawPowIn)

        // Adaptive time constant for the level smoother: τ = ditMs/6,
        // clamped to [2, 12].
        val tau = (ditMs / 6.0).coerceIn(2.0, 12.0)
        if (!levelInit) {
            smooth = rawDb; noiseDb = rawDb; signalDb = rawDb
            levelInit = true; warmupMs = 0.0
        }
        warmupMs += ENV_MS
        // Smooth the dB level with a τ-scaled exponential.
        smooth += (rawDb - smooth) * (ENV_MS / tau).coerceAtMost(1.0)
        val db = smooth
        levelDb = db
        // Noise floor: fast during ~0.4 s warmup; afterwards adapts only in gaps.
        if (warmupMs < 400.0) noiseDb += (db - noiseDb) * 0.05
        else if (!key && pending == 0 && runMs > 1.5 * ditMs)
            noiseDb += (db - noiseDb) * (1.0 / 150)
        // High-tracker: instant attack toward hotter-than-tracked, follows the
        // level while keying, and decays slowly when idle.
        signalDb = when {
            db > signalDb -> db
            key -> signalDb + (db - signalDb) * 0.025
            else -> signalDb - 0.008
        }.coerceAtLeast(noiseDb)
        snrDb = signalDb - noiseDb

        // Threshold at 50% of the SNR below the signal, capped at 8 dB.
        // Hysteresis scales with SNR too.
        val threshold = signalDb - (0.5 * snrDb).coerceAtMost(8.0)
        val hyst = (0.15 * snrDb).coerceIn(1.0, 3.0)
        // Key only after warmup and with enough SNR.
        val detect = warmupMs >= 400.0 && snrDb >= MIN_SNR_DB &&
            if (key) db > threshold - hyst else db > threshold + hyst

        runMs += ENV_MS
        if (detect != key) {
            // Disagreeing ticks add to pending and agreeing ticks only subtract one, so brief
            // flickers inside a real change still add up.
            pending++
            // Debounce: a change must persist for a fraction of a dit (at least
            // 4 ms) before it is committed; the run is then backdated to when
            // the change began.
            val needed = if (key) max(4.0, ditMs / 3.5) else max(4.0, ditMs / 4.0)
            if (pending * ENV_MS >= needed) {
                val held = pending * ENV_MS
                // The pending ticks belong to the new run, so they are taken off the old run and
                // become the start of the new one.
                val elapsed = runMs - held        // length of the run that just ended
                if (key) markEnded(elapsed) else spaceEnded(elapsed)
                key = detect; keyed = detect; runMs = held; pending = 0
            }
        } else if (pending > 0) pending--

        if (!key) spaceRunning(runMs)
    }

    private fun db(p: Double): Double = 10.0 * log10(p + 1e-20)

    // ----- timing state machine -----

    /** Recent mark durations (ms), at most 24, clustered into dots and dashes in log space. */
    private val history = ArrayDeque<Double>()
    /** EWMA of the inter-element gap, roughly one dit. */
    private var ewmaDotGapMs: Double? = null
    private var clustered = false

    /**
     * Called when a mark (key-down) ends, with its duration. Appends it to the
     * current character and the history window and re-detects the clusters.
     */
    private fun markEnded(ms: Double) {
        // Too short to be an element (click or noise burst).
        if (ms < dotMs * 0.2 || ms < 8.0) return
        // Clamping to 10–960 ms limits how much one extreme key-down weighs in the log averages.
        val bounded = ms.coerceIn(10.0, 960.0)
        letterMarks.add(bounded)
        history.addLast(bounded); while (history.size > 24) history.removeFirst()
        updateClusters()
        // A mark opens both a character and a word, which arms the next flushes in spaceRunning.
        charFlushed = false; wordFlushed = false
    }

    private fun updateClusters() {
        val ln = history.map { kotlin.math.ln(it) }
        if (ln.isEmpty()) return
        // The 2-means centres start at the extremes.
        var m1 = ln.min()
        var m2 = ln.max()
        var hasClusterSep = false
        // Marks within a factor of 1.8 of each other are treated as one kind.
        if (m2 - m1 >= kotlin.math.ln(1.8)) {
            var nLow = 0
            var nHigh = 0
            // 2-means in log space.
            for (k in 0 until 6) {
                // Example: marks 60, 60, 180 and 200 give logs 4.09, 4.09, 5.19 and 5.30, a split
                // at 4.70, and centres of about 60 and 190 ms.
                val split = (m1 + m2) / 2.0
                val low = ln.filter { it <= split }
                val high = ln.filter { it > split }
                nLow = low.size
                nHigh = high.size
                if (low.isNotEmpty()) m1 = low.average()
                if (high.isNotEmpty()) m2 = high.average()
            }
            // With four or more marks, require at least two in each cluster so
            // a stray outlier cannot form a cluster of its own.
            hasClusterSep = (m2 - m1) >= kotlin.math.ln(1.8) &&
                (history.size < 4 || (nLow >= 2 && nHigh >= 2))
            if (hasClusterSep) {
                dotMs = kotlin.math.exp(m1)
                dashMs = kotlin.math.exp(m2)
            }
        }
        // clustered switches isDot and spaceEnded between cluster-based and gap-based timing.
        clustered = hasClusterSep
        // No split: treat the geometric mean of the marks as either dots or dashes.
        if (!hasClusterSep && history.size >= 4) {
            val m = ln.average()
            val rawDots = kotlin.math.exp(m)
            val ewma = ewmaDotGapMs
            // A geometric mean under twice the gap EWMA means the marks are dots.
            val isDotFromGap = if (ewma != null) rawDots < 2 * ewma
                else (kotlin.math.abs(kotlin.math.ln(rawDots / dotMs)) <= kotlin.math.abs(kotlin.math.ln(rawDots / dashMs)))
            if (isDotFromGap) { dotMs = rawDots; dashMs = 3 * rawDots }
            else              { dashMs = rawDots; dotMs = rawDots / 3.0 }
        }
        // Sanity: dash is at most 5× dot, at least 2× dot (3:1 nominal).
        if (dashMs < 2 * dotMs) dashMs = 2 * dotMs
        // Example: dot 60 and dash 100 raise the dash to 120; dash 600 and dot 60 raise the dot to
        // 120.
        if (dashMs > 5 * dotMs) dotMs = dashMs / 5
        // With fewer than four unsplit marks, take the speed from the gap EWMA;
        // otherwise average the dot and a third of the dash.
        val ewma = ewmaDotGapMs
        // Dot 60 and dash 180 give (60 + 60)/2 = 60 ms; the clamp limits the speed to 5–60 wpm.
        ditMs = (if (!hasClusterSep && history.size < 4 && ewma != null) ewma
                 else (dotMs + dashMs / 3.0) / 2.0).coerceIn(MIN_DIT_MS, MAX_DIT_MS)
        alpha = alphaFor(ditMs)
    }

    private fun spaceEnded(ms: Double) {
        // The final gap length gets one more pass through the flush rules before it is used for
        // the EWMA.
        spaceRunning(ms)
        // Only inter-element gaps (the character is still open) refine the gap EWMA.
        if (!charFlushed && ms >= 10.0) {
            val g = ewmaDotGapMs
            // Example: gaps of 60 then 80 give 0.7·60 + 0.3·80 = 66 ms.
            ewmaDotGapMs = if (g == null) ms else 0.7 * g + 0.3 * ms
            // Seed/refresh the speed estimate until 2-means has real clusters.
            if (!clustered) { ditMs = ewmaDotGapMs!!.coerceIn(MIN_DIT_MS, MAX_DIT_MS); alpha = alphaFor(ditMs) }
        }
    }

    private fun spaceRunning(ms: Double) {
        // Inter-character gap (~3 dits): decode the accumulated element string.
        if (!charFlushed && ms > ditMs * 2.0) {
            charFlushed = true
            if (letterMarks.isNotEmpty()) {
                val code = buildString {
                    // The marks become a dot/dash string such as ".-", which is passed to
                    // Morse.decode.
                    for (m in letterMarks) append(if (isDot(m)) '.' else '-')
                }
                onText(Morse.decode(code))
                letterMarks.clear()
            }
        }
        // Inter-word gap (~7 dits): emit a space once.
        if (!wordFlushed && ms > ditMs * 5.0) {
            // Only markEnded clears wordFlushed, so any length of silence produces a single space;
            // at 60 ms it comes after 300 ms.
            wordFlushed = true
            onText(" ")
        }
    }

    companion object {
        const val ENV_MS = 2.0            // envelope/timing resolution (ms)
        private const val MIN_SNR_DB = 7.0
        private const val MIN_DIT_MS = 20.0
        private const val MAX_DIT_MS = 240.0

        /** Dit duration → words per minute (standard: wpm = 1200 / dit_ms). */
        fun wpm(ditMs: Double): Double = 1200.0 / ditMs
    }
}
