/*
 * Turns a buffer of audio samples into decoded FT4 messages. buildWaterfall fills the shared mag
 * and power arrays with one row set per symbol, oversampled twice in both time and frequency.
 * findCandidates and syncScore rank positions in these arrays by Costas contrast.
 * extractLikelihood, normalize and the LDPC and CRC checks then turn each candidate into a
 * payload, and snr reads back power at the re-encoded tones. The arrays and numBlocks are rebuilt
 * on every decode call, so calls on one instance must not overlap.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.util.PriorityQueue
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decodes FT4 signals from real audio samples at [SAMPLE_RATE]: builds a time- and
 * frequency-oversampled waterfall, searches Costas sync candidates, extracts bit likelihoods,
 * runs LDPC decoding and the CRC check, and unpacks the messages.
 */
class Ft4Decoder(
    minFrequencyHz: Float = 200f,
    maxFrequencyHz: Float = 3000f,
    private val maxCandidates: Int = 140,
    private val minScore: Int = 10,
    private val ldpcIterations: Int = 25,
    val hashes: Ft8CallsignHashes = Ft8CallsignHashes(),
) {
    /**
     * Each bin is one tone spacing wide. With the defaults, 200 Hz × 0.048 s = 9.6 gives minBin 9
     * and 3000 × 0.048 = 144 gives maxBin 145, so numBins is 136.
     */
    private val minBin = (minFrequencyHz * Ft4Constants.SYMBOL_PERIOD).toInt()
    private val maxBin = (maxFrequencyHz * Ft4Constants.SYMBOL_PERIOD).toInt() + 1
    private val numBins = maxBin - minBin

    // Each stored symbol block holds numBins magnitudes for every (timeSub, freqSub) pair.
    private val blockStride = 4 * numBins // 2 time x 2 freq sub-blocks

    private val fft = Ft8Fft(WINDOW)
    /**
     * A sin² window over the two-symbol FFT buffer, scaled by 1/BLOCK_SIZE.
     */
    private val window = DoubleArray(WINDOW) { val s = sin(Math.PI * it / WINDOW); 1.0 / BLOCK_SIZE * s * s }
    /**
     * mag holds quantized dB values for the sync search and the likelihoods, while power holds the
     * raw squared magnitude for the noise and SNR estimates.
     */
    private val mag = ByteArray(MAX_BLOCKS * blockStride)
    private val power = FloatArray(MAX_BLOCKS * blockStride)
    private var numBlocks = 0

    fun decode(samples: FloatArray): List<Ft8Decode> {
        buildWaterfall(samples)
        val noise = noiseFloor()
        val results = LinkedHashMap<String, Ft8Decode>()
        val llr = FloatArray(2 * Ft4Constants.ND)
        val codeword = IntArray(2 * Ft4Constants.ND)
        for (cand in findCandidates()) {
            extractLikelihood(cand, llr)
            normalize(llr)
            val errors = Ft8Ldpc.bpDecode(llr, ldpcIterations, codeword)
            // Any remaining parity error rejects the candidate.
            if (errors > 0) continue
            val a91 = ByteArray(12)
            // The first 91 codeword bits, 77 message bits plus the CRC, are packed
            // most-significant bit first.
            for (i in 0 until 91) if (codeword[i] != 0) a91[i / 8] = (a91[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
            val crcExtracted = Ft8Crc.extract(a91)
            // The CRC is recomputed with everything after bit 77 cleared and compared with the
            // received value. Byte 9 keeps only its top five bits, and bytes 10 and 11 are zeroed.
            a91[9] = (a91[9].toInt() and 0xF8).toByte()
            a91[10] = 0
            a91[11] = 0
            if (crcExtracted != Ft8Crc.compute(a91, 82)) continue
            // Unscrambling uses the same XOR as sending. Bits past 77 are cleared again so that
            // equal messages give equal keys.
            val payload = Ft4Constants.scramble(a91)
            payload[9] = (payload[9].toInt() and 0xF8).toByte()
            val key = payload.joinToString("") { "%02x".format(it) }
            // Candidates arrive strongest first, so for a repeated payload the decode from the
            // best-scoring position is the one kept.
            if (results.containsKey(key)) continue
            val msg = Ft8Message.unpack(payload, hashes) ?: continue
            // Example: freqOffset 40 and freqSub 1 give (9 + 40 + 0.5) / 0.048 = 1031.25 Hz.
            val freq = (minBin.toFloat() + cand.freqOffset + cand.freqSub.toFloat() / 2) / Ft4Constants.SYMBOL_PERIOD
            // timeOffset counts whole symbols; timeSub adds half a symbol.
            val dt = ((cand.timeOffset + cand.timeSub.toFloat() / 2) * Ft4Constants.SYMBOL_PERIOD).toFloat()
            // Example: timeOffset 10 and timeSub 1 give 10.5 × 0.048 = 0.504 s, reported as 0.504
            // − 0.548 = −0.044 s.
            results[key] = Ft8Decode(msg, snr(cand, payload, noise), dt - TIME_OFFSET_S, freq.toFloat(), payload)
        }
        // Runs once per decode pass, after all candidates have been tried.
        hashes.age()
        return results.values.sortedBy { it.frequencyHz }
    }

    private fun buildWaterfall(samples: FloatArray) {
        numBlocks = 0
        val timeData = DoubleArray(WINDOW)
        val re = DoubleArray(WINDOW)
        val im = DoubleArray(WINDOW)
        var pos = 0
        // Each block uses two half-symbol hops, 576 samples in all. At most 156 blocks are built;
        // a shorter input gives fewer blocks, and a partial tail is dropped.
        while (numBlocks < MAX_BLOCKS && pos + BLOCK_SIZE <= samples.size) {
            var block = numBlocks * blockStride
            for (timeSub in 0 until TIME_OSR) {
                // Slide in NSPS_DS fresh samples (half a symbol) and FFT the windowed buffer.
                timeData.copyInto(timeData, 0, NSPS_DS, WINDOW)
                for (i in 0 until NSPS_DS) {
                    timeData[WINDOW - NSPS_DS + i] = samples[pos].toDouble()
                    pos++
                }
                for (i in 0 until WINDOW) {
                    re[i] = window[i] * timeData[i]
                    im[i] = 0.0
                }
                fft.forward(re, im)
                for (freqSub in 0 until FREQ_OSR) {
                    for (bin in minBin until maxBin) {
                        // The FFT spans two symbols, so its bins are half a tone apart, and
                        // freqSub picks the even or odd one for each tone bin.
                        val k = bin * FREQ_OSR + freqSub
                        val p = re[k] * re[k] + im[k] * im[k]
                        val db = 10.0 * log10(p + 1e-12)
                        // Quantizes to half-dB steps as 2·dB + 240, so the range 0–255 covers −120
                        // dB to +7.5 dB. extractLikelihood reverses this with ×0.5 − 120.
                        mag[block] = (2 * db + 240).toInt().coerceIn(0, 255).toByte()
                        power[block] = p.toFloat()
                        block++
                    }
                }
            }
            numBlocks++
        }
    }

    /**
     * Reads a magnitude as an unsigned value from 0 to 255.
     */
    private fun m(index: Int): Int = mag[index].toInt() and 0xFF

    // Waterfall index of this candidate's frequency bin in the block at its timeOffset.
    private fun candidateBase(c: Candidate): Int =
        ((c.timeOffset * TIME_OSR + c.timeSub) * FREQ_OSR + c.freqSub) * numBins + c.freqOffset

    private fun syncScore(c: Candidate): Int {
        var score = 0
        var count = 0
        val base = candidateBase(c)
        for (mIdx in 0 until Ft4Constants.NUM_SYNC) {
            // sync symbol k of Costas array mIdx sits at block 1 + 33*mIdx + k relative to timeOffset
            for (k in 0 until Ft4Constants.LENGTH_SYNC) {
                val block = 1 + Ft4Constants.SYNC_OFFSET * mIdx + k
                val absBlock = c.timeOffset + block
                // A negative timeOffset puts early sync symbols before the waterfall, and these
                // are skipped. A block past the end stops the current array.
                if (absBlock < 0) continue
                if (absBlock >= numBlocks) break
                val p = base + block * blockStride
                val sm = Ft4Constants.COSTAS[mIdx][k]
                val center = m(p + sm)
                // The center is compared with its neighbouring tones, but only those within the
                // four-tone range. It is also compared with the same tone one block earlier and
                // one later, but only within the same Costas array.
                if (sm > 0) {
                    score += center - m(p + sm - 1)
                    count++
                }
                if (sm < 3) {
                    score += center - m(p + sm + 1)
                    count++
                }
                if (k > 0 && absBlock > 0) {
                    score += center - m(p + sm - blockStride)
                    count++
                }
                if (k + 1 < Ft4Constants.LENGTH_SYNC && absBlock + 1 < numBlocks) {
                    score += center - m(p + sm + blockStride)
                    count++
                }
            }
        }
        // The average is an integer in half-dB units, so the default minScore of 10 means a mean
        // contrast of about 5 dB.
        return if (count > 0) score / count else 0
    }

    // Scans all sub-block phases, time offsets and frequency bins, keeping the best
    // maxCandidates by sync score in a min-heap.
    private fun findCandidates(): List<Candidate> {
        // This is a min-heap, so peek is the weakest candidate kept. It is replaced only by a
        // strictly higher score, which means ties keep the earlier candidate.
        val heap = PriorityQueue<Candidate>(maxCandidates + 1, compareBy { it.score })
        for (timeSub in 0 until TIME_OSR) for (freqSub in 0 until FREQ_OSR) {
            for (timeOffset in -12 until 44) {
                // The scan stops 4 bins short so that the four tones from freqOffset to
                // freqOffset+3 stay inside the row.
                for (freqOffset in 0 until numBins - 3) {
                    val c = Candidate(0, timeOffset, freqOffset, timeSub, freqSub)
                    c.score = syncScore(c)
                    if (c.score < minScore) continue
                    if (heap.size < maxCandidates) {
                        heap.add(c)
                    } else if (c.score > heap.peek().score) {
                        heap.poll()
                        heap.add(c)
                    }
                }
            }
        }
        // Strongest first, which decode relies on when handling repeated payloads.
        return heap.sortedByDescending { it.score }
    }

    // Two log-likelihoods per data symbol, skipping the sync arrays between the three data runs.
    private fun extractLikelihood(c: Candidate, llr: FloatArray) {
        val base = candidateBase(c)
        val s2 = FloatArray(4)
        for (k in 0 until Ft4Constants.ND) {
            // The data runs sit at relative blocks 5–33, 38–66 and 71–99, between the sync symbols
            // at 1–4, 34–37, 67–70 and 100–103. For example, k = 29 maps to 29 + 9 = 38.
            val symIdx = k + if (k < 29) Ft4Constants.LENGTH_SYNC + 1 else
                if (k < 58) 2 * Ft4Constants.LENGTH_SYNC + 1 else 3 * Ft4Constants.LENGTH_SYNC + 1
            val bit = 2 * k
            val block = c.timeOffset + symIdx
            if (block in 0 until numBlocks) {
                val p = base + symIdx * blockStride
                // Index j is the bit-pair value and GRAY_MAP[j] is its tone, converted back to dB.
                for (j in 0 until 4) s2[j] = m(p + Ft4Constants.GRAY_MAP[j]) * 0.5f - 120f
                // These are max-log likelihoods. The first bit compares pairs 2 and 3 against 0
                // and 1, and the second compares 1 and 3 against 0 and 2.
                llr[bit] = maxOf(s2[2], s2[3]) - maxOf(s2[0], s2[1])
                llr[bit + 1] = maxOf(s2[1], s2[3]) - maxOf(s2[0], s2[2])
            } else {
                // Symbols that fall outside the waterfall carry no information.
                llr[bit] = 0f
                llr[bit + 1] = 0f
            }
        }
    }

    private fun normalize(llr: FloatArray) {
        var sum = 0f
        var sum2 = 0f
        for (v in llr) {
            sum += v
            sum2 += v * v
        }
        val inv = 1f / llr.size
        // This is the population variance. The mean is used only to measure the spread and is not
        // subtracted from the values.
        val variance = (sum2 - sum * sum * inv) * inv
        if (variance <= 0f) return
        // Scales the values so the variance becomes 24. An all-equal vector, such as all zeros, is
        // left unchanged.
        val scale = sqrt(24f / variance)
        for (i in llr.indices) llr[i] *= scale
    }

    private fun noiseFloor(): Float {
        val total = numBlocks * blockStride
        if (total == 0) return 1e-12f
        val size = minOf(total, 20000)
        // Takes an evenly strided sample of up to 20000 power values. The Long product keeps it ×
        // total from overflowing.
        val sampled = FloatArray(size) { power[(it.toLong() * total / size).toInt()] }
        sampled.sort()
        // Returns the median, floored so the SNR division never sees zero. An empty waterfall
        // gives 1e-12 instead.
        return maxOf(sampled[sampled.size / 2], 1e-20f)
    }

    private fun snr(c: Candidate, payload: ByteArray, noiseMedian: Float): Int {
        val tones = Ft4Encoder.tones(payload)
        val base = candidateBase(c)
        var total = 0.0
        var count = 0
        for (i in tones.indices) {
            val block = c.timeOffset + 1 + i
            if (block in 0 until numBlocks) {
                // Tone i sits at relative block 1 + i, matching the sync layout, and power is read
                // at the bin of the expected tone.
                total += power[base + (1 + i) * blockStride + tones[i]]
                count++
            }
        }
        if (count == 0) return -30
        // Median noise power converted to a mean estimate.
        val noise = noiseMedian / 0.6931f
        // The excess of signal over noise is floored at 0.001 so the log stays finite. That floor
        // always ends up at the −30 clamp.
        val ratio = maxOf(total / count / noise - 1.0, 0.001)
        // Example: a mean power 101 times the noise gives a ratio of 100, and 20 − 22.04 = −2.04
        // truncates to −2 dB.
        val snrDb = 10 * log10(ratio) - 10 * log10(160.0)
        return snrDb.toInt().coerceIn(-30, 40)
    }

    /**
     * findCandidates fills in score after construction.
     */
    private class Candidate(var score: Int, val timeOffset: Int, val freqOffset: Int, val timeSub: Int, val freqSub: Int)

    companion object {
        const val SAMPLE_RATE = 12000

        private const val TIME_OSR = 2
        private const val FREQ_OSR = 2
        /**
         * 12000 Hz × 0.048 s = 576 samples per symbol.
         */
        private const val BLOCK_SIZE = 576 // samples per symbol
        private const val NSPS_DS = 288 // half-symbol hop
        private const val WINDOW = 1152 // FFT size
        /**
         * 156 blocks × 576 samples = 89856 samples, about 7.5 s of audio at 12000 Hz.
         */
        private const val MAX_BLOCKS = 156 // maximum number of symbol blocks in the waterfall
        // Time offset in seconds subtracted from the reported dt.
        private const val TIME_OFFSET_S = 0.548f
    }
}
