/*
 * Converts multi-channel 16-bit RX frames into 44.1 kHz mono 16-bit byte chunks and hands each
 * chunk to sink with its own running sequence number. onFrame checks for a rate change and for
 * gaps in the 16-bit packet sequence, mixes the channels down to floats and passes them to emit.
 * emit runs them through the shared RateConverter and packs the output into the reused byte
 * buffer. onFrame is @Synchronized, so the converter, the buffer and the counters are only touched
 * by one frame at a time.
 */
package pl.ixnolix.qsoradar.digital.audio

import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import pl.ixnolix.qsoradar.digital.CoreLog

/**
 * Turns RX audio frames (interleaved little-endian 16-bit PCM) into mono 16-bit
 * PCM at [OUT_RATE] for the FT8/CW decoders. Stateful: the resampler keeps its
 * phase across frames.
 */
class RxTap(private val sink: (seq: Long, pcm16LittleEndian: ByteArray, bytes: Int) -> Unit) {
    private companion object {
        const val OUT_RATE = 44_100
        const val MAX_FILLED_PACKETS = 50
    }

    /**
     * 0 never equals an accepted rate, so the first frame always builds a converter.
     */
    private var rateHz = 0
    private var converter: RateConverter? = null
    private var lastSeq = -1
    private var outSeq = 0L
    private var frames = 0L
    private var filled = 0L
    private var dropped = 0L

    /** Reused across frames. */
    private val out = ByteArrayOutputStream()

    @Synchronized
    fun onFrame(sequenceNumber: Int, sampleRateHz: Int, channels: Int, pcm16LittleEndian: ByteArray) {
        if (sampleRateHz <= 0 || channels <= 0) return
        // Samples per channel; trailing bytes that don't make a whole sample frame are ignored.
        val count = pcm16LittleEndian.size / (2 * channels)

        // A new input rate replaces the converter, which drops its history and phase, and clears
        // lastSeq so the first frame at that rate skips the gap check.
        if (sampleRateHz != rateHz) {
            rateHz = sampleRateHz
            converter = RateConverter(sampleRateHz, OUT_RATE)
            lastSeq = -1
            CoreLog.i("RxTap", "RX audio for FT8/CW: $sampleRateHz Hz, $channels ch, $count samples per packet, seq=$sequenceNumber")
        }
        // This check comes after the rate switch, so an empty frame at a new rate still installs a
        // converter.
        if (count == 0) return

        // Packet loss: fill moderate gaps with silence (keeps timing); for larger
        // ones only advance the output sequence.
        if (lastSeq >= 0) {
            // Sequence numbers wrap at 16 bits, and masking makes the difference modular: lastSeq
            // 65535 followed by 2 gives gap 3, so two silent packets are filled in.
            val gap = (sequenceNumber - lastSeq) and 0xFFFF
            when {
                gap == 0 || gap >= 0x8000 -> { dropped++; return }  // duplicate / rewind
                gap in 2..MAX_FILLED_PACKETS -> {                   // missed packets
                    filled += gap - 1
                    // Each missing packet becomes one silent packet the size of the current one,
                    // so output time keeps pace with the sender.
                    repeat(gap - 1) { emit(FloatArray(count)) }
                }
                gap > MAX_FILLED_PACKETS -> {                // large hole: resync sequence
                    // No audio is inserted; the sink sees the hole only as a jump in seq.
                    outSeq += gap - 1
                }
            }
        }
        lastSeq = sequenceNumber

        // Average the channels to mono float (little-endian Int16 → [-1, 1]).
        val mono = FloatArray(count)
        for (i in 0 until count) {
            var sum = 0f
            repeat(channels) { c ->
                val at = 2 * (i * channels + c)
                // The high byte carries the sign, and the low byte is masked so sign extension
                // cannot corrupt it; toShort brings the value back to -32768..32767.
                sum += ((pcm16LittleEndian[at + 1].toInt() shl 8) or (pcm16LittleEndian[at].toInt() and 0xFF))
                    .toShort().toFloat() / 32768f
            }
            mono[i] = sum / channels
        }
        emit(mono)
        frames++
        if (frames % 1000L == 0L)
            CoreLog.i("RxTap", "RX frames=$frames filled=$filled dropped=$dropped")
    }

    private fun emit(samples: FloatArray) {
        val conv = converter ?: return  // immutable capture for the lambda
        out.reset()
        conv.push(samples, samples.size) { v ->
            val s = (v * 32767f).roundToInt().coerceIn(-32768, 32767)
            out.write(s and 0xFF)
            out.write((s shr 8) and 0xFF)
        }
        val bytes = out.toByteArray()
        // While the converter is still filling its window it emits nothing, and such calls consume
        // no output sequence number.
        if (bytes.isEmpty()) return
        val seq = outSeq
        outSeq++
        sink(seq, bytes, bytes.size)
    }
}
