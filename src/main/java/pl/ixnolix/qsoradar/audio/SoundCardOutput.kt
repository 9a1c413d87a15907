/*
 * Plays 16-bit mono PCM to one output device for transmission. open() tries mono and then stereo,
 * opens a line with about 100 ms of buffer and starts it. write() passes mono data straight
 * through, or copies each sample into both left and right when only stereo was available. The line
 * reference is read under the object's monitor, but the blocking write and drain calls run outside
 * it.
 */
package pl.ixnolix.qsoradar.audio

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.SourceDataLine

import pl.ixnolix.qsoradar.digital.CoreLog

/**
 * Audio TX soundcard output. PTT is a separate leg (e.g. a PttControl)
 * sequenced by SoundCardTxLink.
 */
class SoundCardOutput(
    private val device: AudioDevice,
    override val sampleRate: Int = 48_000,
) : AudioSink {

    private var line: SourceDataLine? = null
    private var channels = 1
    private var stereo = ByteArray(0)

    /** Opens once; mono first, stereo only if mono is unsupported. */
    @Synchronized
    override fun open() {
        if (line != null) return
        val mixer = AudioSystem.getMixer(device.info)
        var opened: Pair<SourceDataLine, Int>? = null
        for (ch in listOf(1, 2)) {
            val fmt = AudioDevices.format(sampleRate, ch)
            val info = DataLine.Info(SourceDataLine::class.java, fmt)
            if (mixer.isLineSupported(info)) {
                opened = runCatching {
                    val l = mixer.getLine(info) as SourceDataLine
                    // At 48000 Hz mono this is 48000/10*2 = 9600 bytes.
                    l.open(fmt, sampleRate / 10 * 2 * ch) // ~100 ms buffer
                    l to ch
                }.getOrNull()
            }
            if (opened != null) break
        }
        val (l, ch) = opened ?: throw LineUnavailableException(
            "${device.name}: no 16-bit $sampleRate Hz output"
        )
        l.start()
        line = l
        channels = ch
        CoreLog.i(TAG, "TX audio to '${device.name}', $sampleRate Hz, $ch ch")
    }

    override fun write(pcm: ByteArray, length: Int) {
        val l = synchronized(this) { line } ?: return
        if (channels == 1) {
            l.write(pcm, 0, length)
            return
        }
        val need = length * 2              // mono -> interleaved stereo (dup L/R)
        // The scratch buffer only grows, so later writes of equal or smaller length reuse it.
        if (stereo.size < need) stereo = ByteArray(need)
        var o = 0
        var i = 0
        // An odd trailing byte is skipped, so 5 input bytes give 8 output bytes.
        while (i + 1 < length) {
            val b0 = pcm[i]; val b1 = pcm[i + 1]
            stereo[o++] = b0; stereo[o++] = b1   // L
            stereo[o++] = b0; stereo[o++] = b1   // R
            i += 2
        }
        l.write(stereo, 0, o)
    }

    override fun drain() {
        synchronized(this) { line }?.drain()
    }

    /** Idempotent. */
    @Synchronized
    override fun close() {
        // Stop and close errors are swallowed so the reference is still cleared and open() can run
        // again.
        line?.apply { runCatching { stop(); close() } }
        line = null
    }

    private companion object { const val TAG = "SoundCardOutput" }
}
