/*
 * Audio arrives in onAudio as 16-bit little-endian PCM, becomes floats, is resampled to RATE and
 * sent sample by sample to the decoder and the waterfall, all under lock. The decoder hands text
 * pieces to onText, which appends them to a bounded buffer and publishes a snapshot in the state
 * flow. Waterfall rows reach onSpectrumRow, which keeps a running average and every 24 rows may
 * retune the decoder to a clearly stronger carrier. Sending needs attachTx first, because send
 * returns silently while tx is null. The lock is always taken before the text monitor, never the
 * other way round.
 */
package pl.ixnolix.qsoradar.digital.cw

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pl.ixnolix.qsoradar.digital.ft8.Ft8AudioWaterfall
import pl.ixnolix.qsoradar.digital.ft8.Ft8TxPort
import pl.ixnolix.qsoradar.digital.ft8.StreamResampler
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

/**
 * CW (Morse) monitor: resamples incoming audio to 12 kHz, decodes CW text
 * and feeds a spectrum waterfall, and can transmit through a CW
 * transmitter. Decoded text is kept to the last [maxChars] characters.
 */
class CwMonitor(
    inputRate: Int = 44100,
    private val maxChars: Int = 6000,
) {
    data class State(
        val enabled: Boolean = false,
        val text: String = "",
        /** RX tone of the decoder. */
        val toneHz: Double = 600.0,
        val autoTone: Boolean = true,
        /** TX tone - follows the RX tone when [txFollowsRx] is on. */
        val txToneHz: Double = 700.0,
        val txFollowsRx: Boolean = true,
    )

    /**
     * Every change goes through update with copy, so concurrent writers each apply their change to
     * the latest snapshot.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val waterfall = Ft8AudioWaterfall(140, 1500, 256, 1024)
    private val lock = Any()

    private val resampler = StreamResampler(inputRate, RATE)
    private val text = StringBuilder()
    private val decoder = CwDecoder(RATE, 600.0) { piece -> onText(piece) }

    init {
        // Rows delivered through onRow drive the auto-tone average in onSpectrumRow.
        waterfall.onRow = { db -> onSpectrumRow(db) }
    }

    /** Radio CW pitch (Hz); read and written from different threads. */
    @Volatile
    var radioPitchHz: Double = 600.0

    /** RX speed (WPM) from the decoder. */
    val wpm: Double get() = decoder.getWpm()

    /** Live mark-tone keying indicator (RX). */
    val keyed: Boolean get() = decoder.keyed

    /** Carrier SNR (dB) from the decoder. */
    val snrDb: Double get() = decoder.snrDb

    @Volatile
    var tx: CwTransmitter? = null
        private set

    /**
     * Take ownership of the audio TX port and start the transmitter.
     * Does nothing if a transmitter is already attached.
     */
    @Synchronized
    fun attachTx(port: Ft8TxPort) {
        // Because this method is synchronized, two concurrent calls cannot both create a
        // transmitter. tx is published only after start.
        if (tx != null) return
        val t = CwTransmitter(port)
        t.start()
        tx = t
    }

    /**
     * Transmit free text as CW at the resolved TX tone. [listenOnTx]
     * also moves RX onto the same tone.
     */
    fun send(text: String, listenOnTx: Boolean = false) {
        val t = tx ?: return
        // The tone is resolved once and shared by the transmitter and the optional RX retune.
        // Setting auto to false stops auto-tone from pulling RX away from the TX tone.
        val tone = txTone()
        t.toneHz = tone
        t.send(text)
        if (listenOnTx) setTone(tone, auto = false)
    }

    /** Tone to transmit on: the decoder's RX tone when following RX, else the TX tone. */
    fun txTone(): Double {
        val s = _state.value
        // This reads decoder.toneHz rather than the state's toneHz. setTone and auto-tone both
        // write both values, so they normally agree.
        return if (s.txFollowsRx) decoder.toneHz else s.txToneHz
    }

    fun setTxTone(hz: Double) {
        // Choosing an explicit TX tone stops following RX. For example, 2000 Hz is clamped to
        // 1400.
        _state.update { it.copy(txToneHz = hz.coerceIn(MIN_TONE_HZ, MAX_TONE_HZ), txFollowsRx = false) }
    }

    fun setTxFollowsRx(on: Boolean) {
        _state.update { it.copy(txFollowsRx = on) }
    }

    fun stopTx() {
        tx?.abortNow()
    }

    /**
     * Last callsign-like word in the RX text, other than [myCall].
     */
    fun lastHeardCall(myCall: String = ""): String? {
        // Example: with text "SP5ABC DE DL1XY K" and myCall "sp5abc", the call check rejects DE
        // and K, and the case-insensitive comparison skips SP5ABC, so the result is DL1XY.
        val tokens = _state.value.text.split(' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        return tokens.lastOrNull { CALL.matches(it) && !it.equals(myCall, ignoreCase = true) }
    }

    fun setEnabled(on: Boolean) {
        // Returning early when nothing changes avoids resetting the pipeline for no reason.
        // Toggling does not clear the decoded text.
        if (on == _state.value.enabled) return
        // The reset happens under lock so that onAudio cannot push samples into a half-reset
        // pipeline.
        synchronized(lock) {
            resampler.reset()
            decoder.reset()
            waterfall.clear()
            avg = null
        }
        _state.update { it.copy(enabled = on) }
    }

    fun clear() {
        synchronized(lock) {
            // This follows the lock then text order, the same order onText gets when the decoder
            // calls it from inside lock.
            synchronized(text) { text.setLength(0) }
            decoder.reset()
            avg = null
            rowsSinceCheck = 0
            _state.update { it.copy(text = "") }
        }
    }

    /** Sets the RX tone, clamped to the tuning range, and the auto-tone flag. */
    fun setTone(hz: Double, auto: Boolean = false) {
        val t = hz.coerceIn(MIN_TONE_HZ, MAX_TONE_HZ)
        decoder.toneHz = t
        _state.update { it.copy(toneHz = t, autoTone = auto) }
    }

    fun setAutoTone(on: Boolean) {
        _state.update { it.copy(autoTone = on) }
    }

    fun onAudio(sequence: Long, pcm: ByteArray, length: Int) {
        if (!_state.value.enabled) return
        // An odd trailing byte is dropped. Example: bytes 0x00, 0x80 give -32768, which becomes
        // -1.0.
        val n = length / 2
        if (n == 0) return
        val samples = FloatArray(n) {
            val v = (pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF)
            v.toShort() / 32768f
        }
        synchronized(lock) {
            resampler.push(samples, n) { s ->
                decoder.process(s)
                waterfall.add(s)
            }
        }
    }

    /** Feeds 12 kHz mono samples directly, bypassing the resampler. */
    fun process12k(samples: FloatArray) {
        // The caller must supply samples already at RATE, because no conversion happens here.
        synchronized(lock) {
            for (s in samples) {
                decoder.process(s)
                waterfall.add(s)
            }
        }
    }

    private fun onText(piece: String) {
        val snapshot: String
        synchronized(text) {
            // This drops a leading space and any repeated space. Returning from here also releases
            // the monitor.
            if (piece == " " && (text.isEmpty() || text.last() == ' ')) return
            text.append(piece)
            // Old text is trimmed from the front. For example, a length of 6005 with maxChars 6000
            // deletes the first 5 characters.
            if (text.length > maxChars) text.delete(0, text.length - maxChars)
            snapshot = text.toString()
        }
        // The snapshot is copied inside the monitor but published outside it.
        _state.update { it.copy(text = snapshot) }
    }

    // Rolling spectrum average (linear power) used for auto-tone.
    private var avg: DoubleArray? = null
    private var rowsSinceCheck = 0

    private fun onSpectrumRow(db: FloatArray) {
        // The average is sized from the first row and recreated after any reset that sets it to
        // null.
        val a = avg ?: DoubleArray(db.size).also { avg = it }
        for (i in db.indices) {
            val lin = 10.0.pow(db[i] / 10.0)
            // This is an exponential average: each row moves a bin 5% toward its new linear power.
            a[i] += (lin - a[i]) * 0.05
        }
        if (++rowsSinceCheck < 24) return
        rowsSinceCheck = 0

        // Never re-aim mid-element. Between elements, jump to the peak
        // only when it clearly beats the current tone (hysteresis).
        if (!_state.value.autoTone || decoder.keyed) return
        val binHz = waterfall.binHz
        val lo = (MIN_TONE_HZ / binHz).toInt()
        // hi is capped at size-2 so that peak+1 stays in range for the interpolation.
        val hi = (MAX_TONE_HZ / binHz).toInt().coerceAtMost(a.size - 2)
        var peak = lo
        for (i in lo..hi) if (a[i] > a[peak]) peak = i
        // Noise floor = median across the band of interest. Skip
        // entirely when no carrier stands out by 10 dB.
        val band = a.copyOfRange(lo, hi + 1).also { it.sort() }
        val floor = band[band.size / 2]
        val peakDb = 10 * log10(a[peak] / floor)
        // Example: a peak 20 times the median floor gives about 13 dB, so it passes this check.
        if (peakDb < 10.0) return

        // Parabolic sub-bin interpolation → a few-Hz-accurate tone.
        val y0 = 10 * log10(a[peak - 1]); val y1 = 10 * log10(a[peak])
        val y2 = 10 * log10(a[peak + 1])
        val denom = y0 - 2 * y1 + y2
        // Example: y0=-10, y1=0, y2=-4 give denom=-14 and off≈0.21, which shifts the peak toward
        // the stronger right neighbour.
        val off = if (denom == 0.0) 0.0 else (0.5 * (y0 - y2) / denom).coerceIn(-0.5, 0.5)
        val peakHz = (peak + off) * binHz

        // Hysteresis in dB: the current tone's neighbourhood (±1 bin)
        // against the peak.
        val cur = decoder.toneHz
        // The clamp keeps both neighbours curBin±1 inside the array.
        val curBin = (cur / binHz).toInt().coerceIn(1, a.size - 2)
        val curLin = maxOf(a[curBin - 1], a[curBin], a[curBin + 1])
        val curDb = 10 * log10(curLin / floor)
        // Example: a peak at 750 Hz against a current tone of 600 Hz differs by 150 Hz. With
        // peakDb 20 and curDb 12 the margin is 8 dB, so the tone is retuned. The autoTone flag
        // stays unchanged.
        if (abs(peakHz - cur) > 15 && peakDb - curDb > 6) {
            decoder.toneHz = peakHz
            _state.update { it.copy(toneHz = peakHz) }
        }
    }

    companion object {
        /**
         * This is the decoder rate and the resampler's output rate.
         */
        private const val RATE = 12000

        // Broad callsign matcher.
        private val CALL = Regex("(?:[A-Z0-9]{1,4}/)?[A-Z0-9]{1,3}[0-9][A-Z]{1,4}(?:/[A-Z0-9]{1,4})?")
        /**
         * These limits bound manual RX and TX tones and the auto-tone search band.
         */
        const val MIN_TONE_HZ = 250.0
        const val MAX_TONE_HZ = 1400.0
    }
}
