/*
 * Keeps one reconnecting session to the bridge alive on a daemon thread. start() launches loop(),
 * which connects, checks the hello reply, flushes any pending rig and starts a keepalive thread.
 * It then reads messages, passing audio to onFrame and putting other message types into volatile
 * fields or the VOACAP reply queue. The send methods all write through the current out, which is
 * null whenever there is no connection, so they fail at once rather than queue. endTx meets the
 * reader through the txDone latch, and voacap meets it through voacapReplies. close() clears
 * running and closes the socket, which unblocks the pending read.
 */
package pl.ixnolix.qsoradar.audio

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt

import pl.ixnolix.qsoradar.digital.CoreLog
import pl.ixnolix.qsoradar.digital.net.Pcm16
import pl.ixnolix.qsoradar.digital.net.PiAudio

/**
 * Phone side of the Pi audio bridge.
 *
 * One TCP connection to the Pi carries the rig selection, 12 kHz mono RX audio,
 * TX audio with its end-of-TX acknowledgement, status text and VOACAP requests.
 */
class PiAudioClient(
    private val host: String,
    private val port: Int = PiAudio.PORT,
    private val onFrame: (seq: Int, rate: Int, channels: Int, pcm: ByteArray) -> Unit,
) : AutoCloseable {

    /**
     * Cleared only by close(); the connect loop and the keepalive thread check it on every pass.
     */
    @Volatile private var running = false
    @Volatile var connected = false
        private set
    @Volatile private var status = "…"
    // Last human-readable connection status (kept across reconnects
    // so the UI can show it instantly).
    fun getStatus(): String = status
    // Rig list text the bridge reports, used to populate the rig list.
    @Volatile var rigList: String? = null
    // "<model> <baud>" picked in the app but maybe not yet sent (sent on connect/now).
    @Volatile private var pendingRig: String? = null
    // Level of the RX audio currently arriving from the Pi (dBFS), for diagnostics.
    @Volatile var levelDbfs: Double = -120.0
        private set
    /**
     * Held in a field so close() can close it from another thread and break a blocked read.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Non-null only between a validated hello and teardown; callers copy it once so a concurrent
     * teardown cannot null it mid-call. The identity of this stream also tells a keepalive thread
     * whether its connection is still the current one.
     */
    @Volatile private var out: BufferedOutputStream? = null
    /**
     * Set by endTx for one burst and counted down by the reader on the acknowledgement, or in
     * teardown, so a waiter is released if the link drops.
     */
    @Volatile private var txDone: CountDownLatch? = null

    fun start() {
        // Calling start while already running does nothing, so only one reader thread is launched.
        if (running) return
        running = true
        Thread({ loop() }, "pi-audio").apply { isDaemon = true; start() }
    }

    private fun loop() {
        var backoff = 5_000L   // wait between connection attempts (don't hammer the Pi)
        while (running) {
            try {
                val s = Socket()
                // Connect timeout of 5 s; a failure goes to the catch block and then to the
                // backoff sleep.
                s.connect(InetSocketAddress(host, port), 5000)
                // Disables Nagle batching so small control messages and audio chunks go out
                // without delay.
                s.tcpNoDelay = true
                // Read timeout so a half-open connection can't block the reader forever.
                s.soTimeout = 20_000
                socket = s
                val o = BufferedOutputStream(s.getOutputStream())
                PiAudio.hello(o)
                val inp = DataInputStream(s.getInputStream().let {
                    // Wraps the stream only when it is not already buffered, to avoid double
                    // buffering.
                    if (it is BufferedInputStream) it else BufferedInputStream(it, 8 * 1024)
                })
                val hello = PiAudio.read(inp)
                // The bridge must answer with a hello message (type 1) first.
                if (hello.type != PiAudio.HELLO || !PiAudio.isHello(hello.payload)) {
                    throw IllegalStateException("not a QSO Radar bridge")
                }
                // out is published only after the hello is validated, so senders never write to a
                // peer that is not a bridge.
                out = o
                connected = true
                // A successful handshake resets the backoff, so the next drop retries after 5 s
                // again.
                backoff = 5_000L
                CoreLog.i(TAG, "connected to bridge $host:$port")
                // Flush a rig picked while the bridge was unreachable — clear it only once sent.
                pendingRig?.let { r ->
                    if (runCatching { PiAudio.write(o, PiAudio.SET_RIG, r.toByteArray()) }.isSuccess) {
                        pendingRig = null
                    }
                }
                // Keepalive: ping the bridge every 5 s for as long as this connection
                // is the current one (out replaced or nulled stops the thread).
                Thread({
                    while (running && out === o) {
                        Thread.sleep(5_000)
                        // Re-check after the sleep: the connection may have been replaced meanwhile.
                        if (out !== o) break
                        runCatching { PiAudio.write(o, PiAudio.PING, ByteArray(0)) }
                    }
                }, "pi-audio-ping").apply { isDaemon = true; start() }
                // A silent audio stream with the socket still "open" is the classic hang — treat
                // ~15 s of no audio as dead so we reconnect instead of sitting forever.
                var lastRx = System.currentTimeMillis()
                while (running) {
                    // Blocks for at most soTimeout; a timeout throws and ends this connection.
                    val m = PiAudio.read(inp)
                    when (m.type) {
                        PiAudio.RX -> {   // RX audio: 2-byte sequence header, then PCM
                            lastRx = System.currentTimeMillis()
                            // Audio is flowing again after an earlier stall: clear the
                            // "no receive audio" warning.
                            val st = status
                            if ("no receive audio" in st) status = "$host: audio OK"
                            // Drops the 2-byte sequence header, so for example a 482-byte payload
                            // yields 480 bytes of PCM.
                            val pcm = m.payload.copyOfRange(2, m.payload.size)
                            levelDbfs = level(pcm)
                            // Wrapped so that an exception in the consumer does not tear down the
                            // connection.
                            runCatching { onFrame(PiAudio.rxSequence(m.payload), PiAudio.RATE, 1, pcm) }
                        }
                        PiAudio.TX_DONE -> txDone?.countDown()   // end of TX acknowledged
                        // Status text from the bridge.
                        PiAudio.INFO -> status = String(m.payload, Charsets.UTF_8)
                        PiAudio.RIG_LIST -> rigList = String(m.payload, Charsets.UTF_8)
                        // Empty replies are skipped so voacap can always read byte 0.
                        PiAudio.VOACAP_GRID -> { if (m.payload.isNotEmpty()) voacapReplies.offer(m.payload) }
                    }
                    // Checked after every message of any type, so a stall is noticed only when
                    // other messages keep arriving; with no messages at all, soTimeout ends the
                    // read instead.
                    val silentMs = System.currentTimeMillis() - lastRx
                    if (silentMs > 5_000)
                        status = "$host: no receive audio from the bridge"
                    if (silentMs > 15_000)
                        throw IllegalStateException("no receive audio for 15 s – reconnecting")
                }
            } catch (e: Exception) {
                // After close() the socket error is expected, so it is neither logged nor shown as
                // status.
                if (running) {
                    status = "$host:$port – ${e.message ?: e.javaClass.simpleName}"
                    CoreLog.w(TAG, "bridge: ${e.message}")
                }
            } finally {
                // Teardown runs on every exit: nulling out stops the keepalive thread and makes
                // senders fail, and the countDown frees any blocked endTx.
                connected = false; out = null; levelDbfs = -120.0; txDone?.countDown()
                runCatching { socket?.close() }
            }
            if (running) {
                Thread.sleep(backoff)
                backoff = (backoff * 2).coerceAtMost(15_000)   // 5 s, 10 s, 15 s cap
            }
        }
    }

    /** Ask the bridge for its connected rig list (result arrives via [rigList]). */
    fun requestRigList(): Boolean {
        // Returns false when disconnected or when the write throws; true only means the request
        // was sent.
        val o = out ?: return false
        return runCatching { PiAudio.write(o, PiAudio.RIG_LIST, ByteArray(0)); true }.getOrDefault(false)
    }

    // VOACAP computations proxied through the bridge. A reply starting with status
    // byte 3 means the Pi is still running the job — keep waiting until [timeoutMs].
    private val voacapReplies = LinkedBlockingQueue<ByteArray>()
    /**
     * Returns null when disconnected, when the write fails or when the deadline passes, and a
     * one-byte OLD_BRIDGE array when nothing arrives within 10 s.
     */
    fun voacap(input: String, timeoutMs: Long = 200_000): ByteArray? {
        val o = out ?: return null
        // Discards late replies from an earlier timed-out request so they are not taken as this
        // answer.
        voacapReplies.clear()
        // ISO-8859-1 encodes each character below 256 as exactly one byte.
        if (runCatching { PiAudio.write(o, PiAudio.VOACAP, input.toByteArray(Charsets.ISO_8859_1)) }.isFailure) return null
        // first reply = "computing" or an instant answer; no reply at all = a bridge without VOACAP
        val first = voacapReplies.poll(10, TimeUnit.SECONDS) ?: return byteArrayOf(OLD_BRIDGE.toByte())
        if (first[0] != PiAudio.VOACAP_STARTED.toByte()) return first
        // computing — now wait for the finished result
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val rem = deadline - System.currentTimeMillis()
            if (rem <= 0) return null
            val r = voacapReplies.poll(rem, TimeUnit.MILLISECONDS) ?: return null
            if (r[0] != PiAudio.VOACAP_STARTED.toByte()) return r
        }
    }

    /** Tell the bridge which radio to drive. If not connected yet, remember it and
     *  apply it on the next connect (pending-until-success). */
    fun setRig(model: Int, baud: Int) {
        val r = "$model $baud"
        // Copied once so the null check and the write use the same stream.
        val o = out
        val sent = o != null && runCatching { PiAudio.write(o, PiAudio.SET_RIG, r.toByteArray()) }.isSuccess
        // A successful send drops any older pending rig; a failed one replaces it, so only the
        // latest choice is flushed on reconnect.
        pendingRig = if (sent) null else r
    }

    /** Write one PCM chunk of generated TX audio (call between PTT on/off). */
    fun sendTx(pcm: ByteArray, length: Int): Boolean {
        val o = out ?: return false
        return runCatching { PiAudio.write(o, PiAudio.TX, pcm, length); true }.getOrDefault(false)
    }

    /** End the TX burst: blocks until the bridge acknowledges it or [timeoutMs] passes. */
    fun endTx(timeoutMs: Long = 3_000) {
        val o = out ?: return
        // The latch is published before the end marker is written, so the reader's acknowledgement
        // cannot arrive before txDone exists.
        val latch = CountDownLatch(1).also { txDone = it }
        if (runCatching { PiAudio.write(o, PiAudio.TX_END, ByteArray(0)) }.isFailure) return
        // The await result is ignored; the method returns the same way on ack or timeout.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        txDone = null
    }

    override fun close() {
        running = false
        // Closing the socket makes the blocked read throw, and the loop then exits because running
        // is false.
        runCatching { socket?.close() }
    }

    private fun level(pcm: ByteArray): Double {
        val f = Pcm16.toFloats(pcm, 0, pcm.size)
        if (f.isEmpty()) return -120.0
        var s = 0.0
        for (x in f) s += x * x
        // Example: an RMS of 0.5 gives 20·log10(0.5) ≈ -6.0 dBFS; anything at or below 1e-6
        // reports -120, the same value used while disconnected.
        val rms = sqrt(s / f.size)
        return if (rms <= 1e-6) -120.0 else 20.0 * log10(rms)
    }

    companion object {
        // Single-byte VOACAP reply meaning the bridge never answered the request.
        const val OLD_BRIDGE = 99
        private const val TAG = "PiAudioClient"
    }
}
