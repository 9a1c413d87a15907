/*
 * Sends CW from a daemon thread: each queued text is keyed in Morse timing at a fixed speed as a
 * sine at toneHz with soft edges, streamed to the port as 16-bit little-endian mono PCM at 44.1 kHz
 * and paced to real time. abortNow drops the queue and cuts the text being sent through the
 * volatile abort flag.
 */
package pl.ixnolix.qsoradar.digital.cw

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import pl.ixnolix.qsoradar.digital.CoreLog
import pl.ixnolix.qsoradar.digital.ft8.Ft8TxPort
import pl.ixnolix.qsoradar.digital.net.Pcm16

/**
 * CW transmitter on an [Ft8TxPort], modelled on the FT8 transmitter: key the port, wait until it
 * transmits, stream the keyed tone, unkey. Nothing goes out while the port is not allowed;
 * characters without a Morse code are skipped.
 */
class CwTransmitter(private val port: Ft8TxPort) {
    /** Tone of the keyed carrier, Hz; read when a text starts. */
    @Volatile var toneHz: Double = 700.0

    private val queue = LinkedBlockingQueue<String>()
    @Volatile private var abort = false
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        if (thread != null) return
        thread = Thread({ loop() }, "cw-tx").apply { isDaemon = true; start() }
    }

    fun send(text: String) { queue.put(text) }

    fun abortNow() {
        queue.clear()
        abort = true
    }

    private fun loop() {
        try {
            while (true) transmit(queue.take())
        } catch (e: InterruptedException) {
            // Thread ended.
        } finally {
            if (port.transmitting) port.keyOff()
        }
    }

    private fun transmit(text: String) {
        abort = false
        val wave = render(text) ?: return
        if (!port.allowed) { CoreLog.w(TAG, "TX not allowed - \"$text\" not sent"); return }
        port.keyOn()
        val keyDeadline = System.currentTimeMillis() + KEY_TIMEOUT_MS
        while (!port.transmitting && System.currentTimeMillis() < keyDeadline && !abort) Thread.sleep(10)
        if (!port.transmitting) { port.keyOff(); CoreLog.w(TAG, "the radio did not go to transmit"); return }
        CoreLog.i(TAG, "CW_TX start text=\"$text\"")
        val block = ByteArrayOutputStream(BLOCK * 2)
        val start = System.currentTimeMillis()
        var sent = 0
        var completed = true
        while (sent < wave.size) {
            if (abort || !port.transmitting || !port.allowed) { completed = false; break }
            // Pace so writes stay just ahead of real time.
            val ahead = sent * 1000L / RATE - (System.currentTimeMillis() - start)
            if (ahead > LEAD_MS) { Thread.sleep(ahead - LEAD_MS); continue }
            val n = minOf(BLOCK, wave.size - sent)
            block.reset()
            for (i in 0 until n) Pcm16.fromFloat(wave[sent + i], block)
            port.audio(block.toByteArray(), n * 2)
            sent += n
        }
        // Let the audio pipeline drain the tail before releasing the key.
        if (completed) Thread.sleep(LEAD_MS + 60)
        port.keyOff()
        CoreLog.i(TAG, "CW_TX end completed=$completed")
    }

    /**
     * The keyed tone for [text], ending with a character gap; null when no character has a code.
     * Marks are 1 or 3 dits, with 1 dit between elements, 3 between characters, 7 between words.
     */
    private fun render(text: String): FloatArray? {
        val marks = ArrayList<IntArray>()   // start and length, in dits
        var t = 0
        for (word in text.uppercase().split(Regex("\\s+"))) {
            val codes = word.mapNotNull { Morse.codes[it] }
            if (codes.isEmpty()) continue
            if (marks.isNotEmpty()) t += 4
            for (code in codes) {
                for (e in code) {
                    val len = if (e == '.') 1 else 3
                    marks += intArrayOf(t, len)
                    t += len + 1
                }
                t += 2
            }
        }
        if (marks.isEmpty()) return null
        val wave = FloatArray(t * DIT)
        val step = 2.0 * PI * toneHz / RATE
        for ((at, len) in marks) {
            val from = at * DIT
            val n = len * DIT
            for (i in 0 until n) {
                // Raised-cosine edges against key clicks.
                val edge = minOf(i, n - 1 - i)
                val gain = if (edge >= RAMP) 1.0 else 0.5 - 0.5 * cos(PI * edge / RAMP)
                wave[from + i] = (AMPLITUDE * gain * sin(step * (from + i))).toFloat()
            }
        }
        return wave
    }

    companion object {
        private const val TAG = "CwTx"
        private const val RATE = 44100
        /** 20 WPM: a dit lasts 1200 / 20 = 60 ms. */
        private const val DIT = RATE * 60 / 1000
        /** 5 ms rise and fall. */
        private const val RAMP = RATE * 5 / 1000
        private const val AMPLITUDE = 0.3
        /** 20 ms at 44.1 kHz. */
        private const val BLOCK = 882
        private const val LEAD_MS = 60L
        private const val KEY_TIMEOUT_MS = 1_200L
    }
}
