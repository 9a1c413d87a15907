package pl.ixnolix.qsoradar.bridge

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import pl.ixnolix.qsoradar.digital.audio.RateConverter
import pl.ixnolix.qsoradar.digital.net.Pcm16
import pl.ixnolix.qsoradar.digital.net.PiAudio

/**
 * Audio bridge between the local sound card and a QSO Radar client.
 *
 *   RX (rig -> app):
 *     arecord device -> PCM16 48 kHz mono -> decimate 4:1 -> 12 kHz,
 *     chopped into 480-byte RX frames
 *   TX (app -> rig) the other way round:
 *     tx audio messages -> PCM16 12 kHz -> interpolate 1:4 -> aplay device
 *
 * One client at a time; a new connection replaces the previous one.
 */
internal class Bridge(
    private val device: String?,
    private val bufferMs: Int,
    private val periodMs: Int,
    private val rigPort: Int?,
    private val port: Int,
    private val info: String,
    /** Called with (model, baud) when the client sends a set-rig request. */
    private val setRig: (model: Int, baud: Int) -> Unit,
) {

    @Volatile private var client: Socket? = null
    @Volatile private var clientOut: BufferedOutputStream? = null
    private val down48 = RateConverter(RATE, PiAudio.RATE)
    private var rxSeq = 0
    /** Downsampled RX audio not yet sent as a full frame; kept across reads. */
    private val rxBuf = ByteArrayOutputStream()
    /** Current arecord process. */
    @Volatile private var capture: Process? = null
    @Volatile private var lastInputMs = 0L

    @Volatile private var framesIn = 0L
    @Volatile private var framesSent = 0L
    @Volatile private var txMessages = 0L
    /** TX audio payloads from the client (PCM16 12 kHz) and [END] markers,
     *  drained by the player thread (see [play]). */
    private val txQueue = ArrayBlockingQueue<ByteArray>(400)
    private var pttOnSince = 0L
    /** Time the last TX audio message arrived; used by the PTT guard. */
    @Volatile private var lastTxAudioMs = 0L

    private val ptt = rigPort?.let(::PttGuard)

    private fun alsa(tool: String) = buildList {
        add(tool); add("-q"); add("-D"); add(device!!); add("-t"); add("raw")
        add("-f"); add("S16_LE"); add("-r"); add("$RATE"); add("-c"); add("1")
        if (bufferMs > 0) add("--buffer-time=${bufferMs * 1000}")
        if (periodMs > 0) add("--period-time=${periodMs * 1000}")
    }

    /**
     * Start (or restart) the arecord capture process and its reader thread.
     * Called once at startup and again whenever RX audio stalls.
     */
    private fun startCapture() {
        device ?: return
        capture?.destroy()
        val proc = runCatching {
            ProcessBuilder(alsa("arecord")).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        }.getOrElse { println("arecord failed: ${it.message}"); return }
        capture = proc
        lastInputMs = System.currentTimeMillis()
        Thread({ readCapture(proc.inputStream) }, "bridge-rx").apply { isDaemon = true }.start()
        println("RX: ${alsa("arecord").joinToString(" ")}")
    }

    private fun readCapture(inp: InputStream) {
        val buf = ByteArray(FRAME_BYTES)
        try {
            while (true) {
                var got = 0
                while (got < buf.size) {
                    val n = inp.read(buf, got, buf.size - got)
                    if (n < 0) return
                    got += n
                }
                onInput(buf)
            }
        } catch (_: Exception) {
        }
    }

    fun run() {
        startCapture()
        Thread({ play() }, "bridge-tx").apply { isDaemon = true }.start()

        // Watchdog: restart arecord when RX audio stalls, run the PTT guard
        // and report status every 30 s.
        Thread({
            var lastReport = System.currentTimeMillis()
            while (true) {
                Thread.sleep(1000)
                val now = System.currentTimeMillis()
                if (device != null && now - lastInputMs > 3000) {
                    println("RX audio stalled for ${(now - lastInputMs) / 1000} s \u2013 restarting arecord")
                    startCapture()
                }
                // PTT guard (every other second): switch transmit off when no
                // client is connected, or when PTT has been on for 4 s and no
                // TX audio has arrived for 4 s.
                if (ptt != null && (now / 1000) % 2 == 0L) {
                    val noClient = clientOut == null
                    val transmitting = ptt.isOn()
                    if (!transmitting) pttOnSince = 0
                    else if (pttOnSince == 0L) pttOnSince = now
                    val lastActivity = maxOf(lastTxAudioMs, pttOnSince)
                    val silentFor = now - lastActivity
                    if (transmitting &&
                        (noClient || (now - pttOnSince >= 4000L && silentFor >= 4000L))) {
                        pttOnSince = 0
                        ptt.off()
                        val reason = if (noClient) "no program connected"
                            else "no TX audio for ${silentFor / 1000} s"
                        println("PTT GUARD: transmit switched off ($reason)")
                    }
                }
                if (now - lastReport > 30_000) {
                    lastReport = now
                    println("status: client=${clientOut != null} rxIn=$framesIn rxSent=$framesSent txMsgs=$txMessages")
                }
            }
        }, "bridge-watchdog").apply { isDaemon = true }.start()

        ServerSocket(port).use { server ->
            println("Waiting for N0CALL QSO Radar on port $port \u2026")
            while (true) {
                val s = server.accept().apply { tcpNoDelay = true }
                synchronized(this) {
                    runCatching { client?.close() }
                    client = s
                    clientOut = BufferedOutputStream(s.getOutputStream())
                }
                println("Connected: ${s.inetAddress.hostAddress}")
                Thread({ serve(s) }, "bridge-client").apply { isDaemon = true }.start()
            }
        }
    }

    private fun onInput(pcm: ByteArray) {
        lastInputMs = System.currentTimeMillis()
        framesIn++
        val client = clientOut ?: return                   // no client: drop, no error
        val rx48 = Pcm16.toFloats(pcm, 0, pcm.size)
        synchronized(rxBuf) {
            down48.push(rx48, rx48.size) { Pcm16.fromFloat(it, rxBuf) }
            while (rxBuf.size() >= 480) {
                val all = rxBuf.toByteArray()
                val frame = all.copyOfRange(0, 480)
                rxBuf.reset()
                rxBuf.write(all, frame.size, all.size - frame.size)
                try {
                    PiAudio.write(client, PiAudio.RX, PiAudio.rxPayload(rxSeq, frame, frame.size))   // RX audio
                    framesSent++
                } catch (e: Throwable) {
                    println("send failed: ${e.message}")
                    dropClient(client)
                }
                rxSeq = (rxSeq + 1) and 0xffff
            }
        }
    }

    private fun dropClient(out: BufferedOutputStream) {
        synchronized(this) {
            if (clientOut === out) {
                clientOut = null
                runCatching { client?.close() }
                client = null
            }
        }
    }

    /** Read QSO Radar messages and react.  TX audio is queued to the sound card. */
    private fun serve(s: Socket) {
        val out = clientOut ?: return
        // Drop any TX audio left over from a previous connection.
        txQueue.clear()
        try {
            PiAudio.hello(out)                             // our HELLO first
            val inp = DataInputStream(s.getInputStream().buffered())
            val hello = PiAudio.read(inp)
            if (hello.type != PiAudio.HELLO || !PiAudio.isHello(hello.payload)) {
                println("Not a QSO Radar client \u2013 closed"); return
            }
            PiAudio.write(out, PiAudio.INFO, info.toByteArray(Charsets.UTF_8))   // rig info

            while (true) {
                val m = PiAudio.read(inp)
                when (m.type) {
                    PiAudio.TX -> {                        // TX audio
                        txMessages++
                        lastTxAudioMs = System.currentTimeMillis()
                        if (!txQueue.offer(m.payload, 1, TimeUnit.SECONDS))
                            println("TX queue full \u2013 audio dropped")
                    }
                    PiAudio.TX_END -> txQueue.offer(END, 1, TimeUnit.SECONDS)
                    PiAudio.PING -> PiAudio.write(out, PiAudio.PING, ByteArray(0))   // ping -> pong
                    PiAudio.RIG_LIST -> Thread({           // rig list may block: own thread
                        runCatching { PiAudio.write(out, PiAudio.RIG_LIST, rigList()) }
                    }, "rig-list").start()
                    PiAudio.SET_RIG -> {                   // set rig: "model baud"
                        val a = String(m.payload, Charsets.UTF_8).trim().split(' ')
                        val model = a.getOrNull(0)?.toIntOrNull() ?: 0
                        val baud = a.getOrNull(1)?.toIntOrNull() ?: 38400
                        Thread({ setRig(model, baud) }, "set-rig").start()
                    }
                    // Coverage prediction request.
                    PiAudio.VOACAP -> Voacap.request(String(m.payload, Charsets.ISO_8859_1), out)
                }
            }
        } catch (e: Exception) {
            println("Disconnected: ${e.message}")
        } finally {
            txQueue.clear()
            dropClient(out)
            // Connection gone while transmitting: force back to receive so the
            // radio is never left keyed up.
            if (ptt != null && ptt.isOn()) {
                ptt.off(); println("PTT GUARD: transmit switched off (connection lost)")
            }
        }
    }

    /**
     * TX player: feeds aplay from [txQueue], writing 20 ms of silence whenever
     * nothing is queued outside an over; inside one, a late message must not
     * cut a gap into the audio.  aplay is restarted when it fails to start or stops.
     */
    private fun play() {
        device ?: return                                   // RX-only: no playback card
        val up = RateConverter(PiAudio.RATE, RATE)
        // One 20 ms playback period (48 kHz s16 mono).
        val silence = ByteArray(FRAME_BYTES)
        val buf = ByteArrayOutputStream()

        while (true) {
            val proc = runCatching {
                ProcessBuilder(alsa("aplay")).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            }.getOrElse { println("aplay failed: ${it.message}"); null }
            if (proc == null) { Thread.sleep(5000); continue }
            println("TX: ${alsa("aplay").joinToString(" ")}")
            val rawOut = proc.outputStream
            var inOver = false
            var overMsgs = 0
            var overBytes = 0L
            var overPeak = 0f       // loudest sample in this over, by |float|

            try {
                while (true) {
                    val play = txQueue.poll(20, TimeUnit.MILLISECONDS)
                    if (play == null) {
                        if (inOver) continue
                        rawOut.write(silence)
                        rawOut.flush()
                        continue
                    }
                    if (play === END) {
                        // 120 ms of silence after the over.
                        repeat(6) { rawOut.write(silence) }
                        rawOut.flush()
                        inOver = false
                        val db = if (overPeak > 0f) 20f * kotlin.math.log10(overPeak) else -120f
                        println(String.format(Locale.ROOT,
                            "TX over played: $overMsgs messages, ${overBytes / 2 / 48} ms, peak %.1f dBFS", db))
                        overMsgs = 0; overBytes = 0; overPeak = 0f
                        // Tell the client the over has been played.
                        clientOut?.let { o -> runCatching { PiAudio.write(o, PiAudio.TX_DONE, ByteArray(0)) } }
                        continue
                    }
                    if (!inOver) {
                        up.reset()
                        inOver = true
                    }
                    val f = Pcm16.toFloats(play, 0, play.size)
                    overMsgs++
                    for (v in f) { val a = kotlin.math.abs(v); if (a > overPeak) overPeak = a }
                    buf.reset()
                    up.push(f, f.size) { Pcm16.fromFloat(it, buf) }
                    val b = buf.toByteArray()
                    rawOut.write(b)
                    rawOut.flush()
                    overBytes += b.size
                }
            } catch (e: Exception) {
                println("aplay stopped: ${e.message} \u2013 restarting")
                proc.destroy(); Thread.sleep(1000)
            }
        }
    }

    companion object {
        /** End-of-over marker in [txQueue]. */
        private val END = ByteArray(0)
    }
}
