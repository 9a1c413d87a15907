/*
 * Captures audio from one input device and hands it to a callback as fixed 20 ms frames of 16-bit
 * PCM, along with a running level reading. start() tries mono and then stereo, opens and starts
 * the line, and spawns a daemon capture thread. That thread reads whole frames until close()
 * clears the running flag. running and levelDbfs are volatile because the capture thread and
 * callers share them. close() waits up to 500 ms for the thread before stopping and closing the
 * line.
 */
package pl.ixnolix.qsoradar.audio

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.TargetDataLine

import pl.ixnolix.qsoradar.digital.CoreLog

/**
 * Audio RX soundcard: opens the given input device and pumps interleaved 16-bit frames
 * of fixed size to the consumer. Mono is preferred; a device that can't do mono
 * falls back to stereo (the consumer then receives interleaved samples).
 *
 * Frame = 20 ms @ sampleRate, seq wraps at 16 bits.
 */
class SoundCardInput(
    private val device: AudioDevice,
    private val sampleRate: Int = 48_000,
    private val onFrame: (seq: Int, sampleRate: Int, channels: Int, pcm: ByteArray) -> Unit
) : AutoCloseable {

    @Volatile private var running = false
    private var thread: Thread? = null
    private var line: TargetDataLine? = null
    /**
     * Updated on the capture thread after every full frame; -120 is also the floor level() returns
     * for near silence.
     */
    @Volatile var levelDbfs: Double = -120.0
        private set
    var channels: Int = 1
        private set

    @Synchronized
    fun start() {
        if (running) return
        val mixer = AudioSystem.getMixer(device.info)
        // Try mono first; fall back to stereo if the device only does stereo.
        var opened: Pair<TargetDataLine, Int>? = null
        for (ch in listOf(1, 2)) {
            val fmt = AudioDevices.format(sampleRate, ch)
            val info = DataLine.Info(TargetDataLine::class.java, fmt)
            if (mixer.isLineSupported(info)) {
                opened = runCatching {
                    val l = mixer.getLine(info) as TargetDataLine
                    // At 48000 Hz mono a frame is 48000/50*2 = 1920 bytes, so the line buffer is
                    // 19200 bytes.
                    l.open(fmt, frameBytes(ch) * 10) // ~200 ms buffer
                    l to ch
                }.getOrNull()
            }
            if (opened != null) break
        }
        val (l, ch) = opened ?: throw LineUnavailableException(
            "${device.name}: no 16-bit $sampleRate Hz input"
        )
        line = l
        channels = ch
        l.start()
        running = true
        thread = Thread({ loop(l, ch) }, "QSO-Radar-RX-audio").apply {
            isDaemon = true; priority = Thread.MAX_PRIORITY
            start()
        }
        CoreLog.i(TAG, "RX audio from '${device.name}', $sampleRate Hz, $ch ch")
    }

    /** Bytes in one 20 ms frame of 16-bit samples. */
    private fun frameBytes(ch: Int): Int = sampleRate / 50 * 2 * ch

    private fun loop(l: TargetDataLine, ch: Int) {
        val buf = ByteArray(frameBytes(ch))
        var seq = 0
        while (running) {
            var got = 0
            while (got < buf.size && running) {
                val r = l.read(buf, got, buf.size - got)
                // A zero or negative read ends the fill early; the incomplete frame is dropped
                // below, and the outer loop rechecks running.
                if (r <= 0) break
                got += r
            }
            if (got < buf.size) continue            // short read -> drop (don't send a torn frame)
            levelDbfs = level(buf)
            // The consumer gets a copy because buf is reused for the next frame; a thrown
            // exception is only logged, so capture keeps going.
            runCatching { onFrame(seq, sampleRate, ch, buf.copyOf()) }
                .onFailure { CoreLog.e(TAG, "RX frame consumer failed", it) }
            // After 65535 the sequence wraps back to 0.
            seq = (seq + 1) and 0xFFFF
        }
    }

    private fun level(pcm: ByteArray): Double {
        var sum = 0.0
        val n = pcm.size / 2
        for (i in 0 until n) {
            // Little-endian sample: the signed high byte is shifted, and the low byte is masked to
            // stop sign extension.
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)).toShort()
            val f = s / 32768.0
            sum += f * f
        }
        // RMS of samples scaled to full scale; for example, every sample at 16384 gives rms 0.5,
        // which is about -6.02 dBFS.
        val rms = kotlin.math.sqrt(sum / n)
        return if (rms > 1e-6) 20 * kotlin.math.log10(rms) else -120.0
    }

    @Synchronized
    override fun close() {
        running = false
        thread?.join(500)
        thread = null
        line?.apply { runCatching { stop(); close() } }
        line = null
    }

    private companion object { const val TAG = "SoundCardInput" }
}
