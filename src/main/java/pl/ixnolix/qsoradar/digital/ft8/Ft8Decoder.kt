/*
 * Turns one slot of 12 kHz audio into FT8 messages. Each pass fills the shared mag and power
 * arrays with an oversampled waterfall. It then finds Costas sync candidates, demaps soft bits,
 * checks them with LDPC and CRC, and unpacks the text. Decoded signals are subtracted from a copy
 * of the audio, and the next pass rebuilds the waterfall from that residual. Because candidate
 * search, likelihoods, noise and SNR all read the waterfall fields, buildWaterfall must run before
 * them on each pass.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.util.PriorityQueue
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * FT8 slot decoder: waterfall -> Costas candidates -> LDPC BP + CRC ->
 * message text.
 */
class Ft8Decoder(
    private val minFrequencyHz: Float = 200f,
    private val maxFrequencyHz: Float = 3000f,
    private val maxCandidates: Int = 140,
    private val minScore: Int = 10,
    var laterMinScore: Int = 10,
    private val ldpcIterations: Int = 25,
    val hashes: Ft8CallsignHashes =
        Ft8CallsignHashes()
) {
    companion object {
        const val SAMPLE_RATE = 12_000
        const val SLOT_SAMPLES = 180_000

        private const val TIME_OSR = 2
        private const val FREQ_OSR = 2
        private const val BLOCK_SIZE = 1920      // 160 ms per symbol block
        /**
         * 960 samples (80 ms): each block yields TIME_OSR spectra, each shifted in by this many
         * new samples.
         */
        private const val SUBBLOCK = BLOCK_SIZE / TIME_OSR
        /**
         * 3840-point FFT bins are 3.125 Hz, so even and odd bins form two 6.25 Hz tone grids
         * selected by freqSub.
         */
        private const val NFFT = BLOCK_SIZE * FREQ_OSR        // 3840
        private const val MAX_BLOCKS = 93
        private const val DT_OFFSET = 0.65999997f      // subtracted from the candidate time to give DT
    }

    // Bins are 6.25 Hz wide (one FT8 tone spacing)
    private val minBin = (minFrequencyHz * 0.16).toInt()
    /**
     * With the defaults, minBin is 200*0.16 = 32 and maxBin is 481, giving numBins = 449.
     */
    private val maxBin = (maxFrequencyHz * 0.16).toInt() + 1
    private val numBins = maxBin - minBin
    /**
     * Waterfall layout is block*blockStride + (timeSub*FREQ_OSR + freqSub)*numBins + (bin -
     * minBin); with 449 bins one block spans 1796 cells.
     */
    private val blockStride = TIME_OSR * FREQ_OSR * numBins

    private val fft = Ft8Fft(NFFT)
    private val window = DoubleArray(NFFT) { i ->
        val x = sin(PI * i / NFFT)
        x * x / BLOCK_SIZE   // sin^2 window scaled by 1/BLOCK_SIZE
    }

    // mag: power in dB*2 + 240 (byte 0..255); power: linear power
    private val mag = ByteArray(MAX_BLOCKS * blockStride)
    private val power = FloatArray(MAX_BLOCKS * blockStride)
    /**
     * Number of filled blocks; every waterfall read is bounds-checked against this.
     */
    private var numBlocks = 0

    /**
     * Set at the start of each pass and read by findCandidates as the sync score threshold.
     */
    private var currentMinScore = minScore

    /**
     * Up to [passes] rounds: decode -> subtract decoded signals from the
     * audio -> re-decode.
     * Returns de-duplicated decodes sorted by frequency.
     */
    fun decode(samples: FloatArray, passes: Int = 2): List<Ft8Decode> {
        // Subtraction works on this copy, so the caller's samples are never modified.
        val residual = samples.copyOf()
        val out = LinkedHashMap<String, Ft8Decode>()
        // Shared across passes, so a payload decoded earlier is not reported or subtracted again.
        val seenPayloads = HashSet<String>()
        // Noise floor is estimated once in the first pass and reused for
        // later passes.
        var noise = -1f
        for (pass in 0 until passes) {
            buildWaterfall(residual)
            currentMinScore = if (pass == 0) minScore else laterMinScore
            // The -1 sentinel makes the noise floor come only from the first, unsubtracted
            // waterfall.
            if (noise < 0f) noise = noiseFloor()
            val newDecodes = decodePass(noise, seenPayloads, out)
            // Stops when a pass finds nothing new, and never subtracts after the last pass.
            if (newDecodes.isEmpty() || pass == passes - 1) break
            newDecodes.forEach { (payload, freq, time) ->
                Ft8Subtractor.subtract(
                    residual, Ft8Encoder.tones(payload), freq.toDouble(),
                    (time - 0.16f).toDouble()
                )
            }
        }
        // Called once per decode call, after all passes.
        hashes.age()
        return out.values.sortedBy { it.frequencyHz }
    }

    private fun decodePass(
        noise: Float,
        seenPayloads: HashSet<String>,
        out: LinkedHashMap<String, Ft8Decode>
    ): List<Triple<ByteArray, Float, Float>> {
        // Gets every CRC-valid payload, including ones whose text fails to unpack, so those are
        // still subtracted.
        val newDecodes = ArrayList<Triple<ByteArray, Float, Float>>()
        val candidates = findCandidates()
        // 174 soft bits: 58 data symbols of 3 bits each.
        val llr = FloatArray(174)
        val plain = IntArray(174)
        for (cand in candidates) {
            extractLikelihood(cand, llr)
            normalize(llr)
            val errors = Ft8Ldpc.bpDecode(llr, ldpcIterations, plain)
            // Any unsatisfied parity check rejects the candidate.
            if (errors > 0) continue
            // CRC over first 82 bits embedded in 87
            val a91 = ByteArray(12)
            // Packs bits 0..90 MSB-first; for example bit 77 sets mask 0x80 ushr 5 = 0x04 in byte
            // 9.
            for (i in 0 until 91) if (plain[i] != 0) a91[i / 8] =
                (a91[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
            // The CRC is read before the clearing below overwrites its bits.
            val fromMsg = Ft8Crc.extract(a91)
            // Byte 9 keeps bits 72..76, so only the first 77 bits stay set and the 82-bit CRC
            // input ends in five zero bits.
            a91[9] = (a91[9].toInt() and 0xF8).toByte()
            a91[10] = 0
            a91[11] = 0
            val calc = Ft8Crc.compute(a91, 82)
            if (fromMsg != calc) continue

            // Ten bytes hold the 77 message bits plus three zero bits; the hex form is the
            // deduplication key.
            val payload = a91.copyOf(10)
            val key = payload.joinToString("") { "%02x".format(it) }
            if (!seenPayloads.add(key)) continue
            // Example: minBin 32, freqOffset 100, freqSub 1 gives (32+100+0.5)/0.16 = 828.125 Hz.
            val freqAbs = ((minBin + cand.freqOffset + cand.freqSub / 2.0f) / 0.16).toFloat()  // bin * 6.25 Hz
            // Example: timeOffset 5, timeSub 1 gives 5.5*0.16 = 0.88 s, so DT becomes 0.88 - 0.66
            // = 0.22 s.
            val timeAbs = ((cand.timeOffset + cand.timeSub / 2.0f) * 0.16).toFloat()    // block * 160 ms
            newDecodes += Triple(payload, freqAbs, timeAbs)
            val text = Ft8Message.unpack(payload, hashes) ?: continue
            out[key] = Ft8Decode(
                text = text,
                snrDb = snr(cand, payload, noise),
                dtSeconds = timeAbs - DT_OFFSET,
                frequencyHz = freqAbs,
                payload = payload
            )
        }
        return newDecodes
    }

    // ── waterfall ────────────────────────────────────────────────────

    private fun buildWaterfall(samples: FloatArray) {
        numBlocks = 0
        // Starts zeroed on each call, so the first spectra see zeros in place of older audio.
        val blockBuf = DoubleArray(NFFT)
        val re = DoubleArray(NFFT)
        val im = DoubleArray(NFFT)
        var pos = 0
        // A full slot of 180000 samples yields 93 whole blocks; a shorter input yields fewer, and
        // the leftover tail is dropped.
        while (numBlocks < MAX_BLOCKS && pos + BLOCK_SIZE <= samples.size) {
            val rowBase = numBlocks * blockStride
            for (timeSub in 0 until TIME_OSR) {
                // Slide window by 960 samples
                System.arraycopy(blockBuf, SUBBLOCK, blockBuf, 0, NFFT - SUBBLOCK)
                for (i in 0 until SUBBLOCK) blockBuf[NFFT - SUBBLOCK + i] = samples[pos++].toDouble()
                for (i in 0 until NFFT) {
                    re[i] = blockBuf[i] * window[i]
                    im[i] = 0.0
                }
                fft.forward(re, im)
                for (freqSub in 0 until FREQ_OSR) {
                    var idx = rowBase + (timeSub * FREQ_OSR + freqSub) * numBins
                    for (bin in minBin until maxBin) {
                        val srcIdx = bin * FREQ_OSR + freqSub
                        val p = re[srcIdx] * re[srcIdx] + im[srcIdx] * im[srcIdx]
                        power[idx] = p.toFloat()
                        val db = 10.0 * log10(p + 1e-12)
                        // Stores 2*dB + 240 clamped to a byte: -60 dB maps to 120, and anything at
                        // or below -120 dB maps to 0.
                        mag[idx] = (2 * db + 240).toInt().coerceIn(0, 255).toByte()
                        idx++
                    }
                }
            }
            numBlocks++
        }
    }

    /**
     * Reads the stored byte as unsigned 0..255.
     */
    private fun m(i: Int) = mag[i].toInt() and 0xFF

    /** Waterfall index of the candidate's first block at tone 0. */
    private fun candidateBase(c: Candidate): Int =
        (((c.timeOffset * TIME_OSR + c.timeSub) * FREQ_OSR) + c.freqSub) * numBins + c.freqOffset

    // ── candidate search ─────────────────────────────────────────────

    private fun syncScore(c: Candidate): Int {
        var score = 0
        var count = 0
        val base = candidateBase(c)
        // Three 7-symbol Costas arrays start at symbols 0, 36 and 72.
        for (i in 0 until 3) {
            for (j in 0 until 7) {
                val blk = 36 * i + j    // 0..78
                val ti = c.timeOffset + blk
                if (ti < 0 || ti >= numBlocks) continue
                val p = base + blk * blockStride
                // Each expected sync tone is compared with the tones one step lower and higher,
                // and with the same bin one symbol earlier and later.
                val v = m(p + Ft8Constants.COSTAS[j])
                if (Ft8Constants.COSTAS[j] > 0) {
                    score += v - m(p + Ft8Constants.COSTAS[j] - 1); count++
                }
                if (Ft8Constants.COSTAS[j] < 7) {
                    score += v - m(p + Ft8Constants.COSTAS[j] + 1); count++
                }
                // Time neighbours are only used inside the array, so sync is never compared
                // against a data symbol.
                if (j > 0 && ti > 0) {
                    score += v - m(p + Ft8Constants.COSTAS[j] - blockStride); count++
                }
                if (j + 1 < 7 && ti + 1 < numBlocks) {
                    score += v - m(p + Ft8Constants.COSTAS[j] + blockStride); count++
                }
            }
        }
        // Integer mean of the differences; 0 when no block was in range.
        return if (count > 0) score / count else 0
    }

    /**
     * score is mutable because it is filled in after construction.
     */
    private class Candidate(var score: Int, val timeOffset: Int, val freqOffset: Int, val timeSub: Int, val freqSub: Int)

    private fun findCandidates(): List<Candidate> {
        /**
         * Min-heap capped at maxCandidates; peek is the weakest kept candidate, and a newcomer
         * must score strictly higher to replace it.
         */
        val heap = PriorityQueue<Candidate>(maxCandidates + 1, Comparator { a, b -> a.score.compareTo(b.score) })
        for (t in 0 until TIME_OSR)
            for (f in 0 until FREQ_OSR)
                /**
                 * Start offsets of -10..19 blocks cover -1.6 s to 3.04 s.
                 */
                for (timeOffset in -10 until 20) {
                    // Stops 7 bins early so all eight tones fit inside the waterfall.
                    for (freqOffset in 0 until numBins - 7) {
                        val c = Candidate(0, timeOffset, freqOffset, t, f)
                        c.score = syncScore(c)
                        if (c.score < currentMinScore) continue
                        if (heap.size < maxCandidates) {
                            heap.add(c)
                        } else if (c.score > heap.peek().score) {
                            heap.poll()
                            heap.add(c)
                        }
                    }
                }
        /**
         * Strongest candidates come first.
         */
        return heap.sortedByDescending { it.score }
    }

    // ── per-bin soft demapping ───────────────────────────────────────

    /** Soft bit log-likelihoods from the 8 Gray-mapped tone magnitudes of each data symbol. */
    private fun extractLikelihood(c: Candidate, log174: FloatArray) {
        val base = candidateBase(c)
        val s2 = FloatArray(8)
        for (k in 0 until 58) {
            // Skips the sync symbols: k 0..28 maps to symbols 7..35 and k 29..57 to 43..71.
            val symIdx = k + (if (k < 29) 7 else 14)
            val bitIdx = 3 * k
            val ti = c.timeOffset + symIdx
            if (ti < 0 || ti >= numBlocks) {
                // A symbol outside the waterfall gets zero log-likelihoods, meaning no
                // information.
                log174[bitIdx] = 0f; log174[bitIdx + 1] = 0f; log174[bitIdx + 2] = 0f
                continue
            }
            val p = base + symIdx * blockStride
            // Undoes the byte encoding back to dB, since (2*dB + 240)*0.5 - 120 = dB.
            for (j in 0 until 8) s2[j] = 0.5f * m(p + Ft8Constants.GRAY_MAP[j]) - 120f
            // Each bit is the best tone with that bit of j set minus the best with it clear; this
            // one is bit 2, the most significant.
            log174[bitIdx] = max4(s2[4], s2[5], s2[6], s2[7]) - max4(s2[0], s2[1], s2[2], s2[3])
            log174[bitIdx + 1] = max4(s2[2], s2[3], s2[6], s2[7]) - max4(s2[0], s2[1], s2[4], s2[5])
            log174[bitIdx + 2] = max4(s2[1], s2[3], s2[5], s2[7]) - max4(s2[0], s2[2], s2[4], s2[6])
        }
    }

    private fun max4(a: Float, b: Float, c: Float, d: Float): Float =
        maxOf(maxOf(a, b), maxOf(c, d))

    /** Scales LLRs for belief propagation. */
    private fun normalize(log174: FloatArray) {
        var sum = 0f
        var sum2 = 0f
        for (v in log174) {
            sum += v
            sum2 += v * v
        }
        val invN = 1f / log174.size
        val variance = (sum2 - sum * sum * invN) * invN
        if (variance <= 0f) return
        // Rescales to variance 24; for example variance 6 gives a factor of 2. Constant input
        // leaves the values unchanged.
        val norm = sqrt(24f / variance)
        for (i in log174.indices) log174[i] *= norm
    }

    private fun noiseFloor(): Float {
        // Median approx of the waterfall (on power, not dB)
        val n = numBlocks * blockStride
        if (n == 0) return 1e-12f
        // The index is computed in Long because n can reach 93*1796 = 167028, and 167028*20000
        // overflows Int.
        val sample = FloatArray(min(n, 20000)) { power[(it.toLong() * n / min(n, 20000)).toInt()] }
        sample.sort()
        // The lower bound keeps the later division in snr finite.
        return max(sample[sample.size / 2], 1e-20f)
    }

    // ── SNR ──────────────────────────────────────────────────────────

    private fun snr(c: Candidate, payload: ByteArray, noiseMedian: Float): Int {
        val itone = Ft8Encoder.tones(payload)
        val base = candidateBase(c)
        var xsig = 0.0
        var count = 0
        for (i in itone.indices) {
            val ti = c.timeOffset + i
            if (ti < 0 || ti >= numBlocks) continue
            // Adds the power at the transmitted tone of each of the 79 symbols.
            xsig += power[base + i * blockStride + itone[i]]
            count++
        }
        if (count == 0) return -30
        // Median power to mean power (divide by ln 2)
        val noisePower = noiseMedian / 0.6931f
        // Subtracts 1 to remove the noise contained in each cell; the 0.001 floor gives the -30 dB
        // minimum.
        val xsnr = max(xsig / count / noisePower - 1.0, 0.001)
        // Subtracts a fixed 10*log10(533.33), about 27.3 dB. Example: a ratio of 11 gives 10 -
        // 27.3 = -17.3, which truncates to -17.
        val rawSnr = 10 * log10(xsnr) - 10 * log10(533.3333333333334)
        return rawSnr.toInt().coerceIn(-30, 40)
    }
}
