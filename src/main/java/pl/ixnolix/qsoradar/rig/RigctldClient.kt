/*
 * Keeps a hamlib rigctld daemon's radio state in a StateFlow and sends it tune, mode and PTT
 * commands over one lazily opened TCP text connection. Every request goes through exchange under
 * one lock; exchange opens the socket on demand through connection and drops it on any I/O
 * failure, so the next call reconnects. query and command turn "RPRT n" error replies into
 * RigctldException. pollOnce turns those into nulls, and turns transport failures into a
 * disconnected state. Polling runs only after start, and close ends it for good.
 */
package pl.ixnolix.qsoradar.rig

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import pl.ixnolix.qsoradar.digital.ControlMode
import pl.ixnolix.qsoradar.digital.CoreLog
import pl.ixnolix.qsoradar.digital.rig.PttControl
import pl.ixnolix.qsoradar.digital.rig.RigControl
import pl.ixnolix.qsoradar.digital.rig.RigState

class RigctldClient(
    private val host: String = "127.0.0.1",
    private val port: Int = 4532,
    private val pollMs: Long = 400,
    private val timeoutMs: Int = 2000,
) : RigControl, PttControl, AutoCloseable {

    private companion object {
        const val TAG = "Rigctld"
    }

    private val flow = MutableStateFlow(RigState())
    override val state: StateFlow<RigState> = flow

    // Serializes every exchange on the single rigctld connection.
    private val lock = Any()
    /**
     * socket, reader and writer are read and replaced only while holding lock, and are all null
     * whenever there is no live connection.
     */
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: Writer? = null
    private var pollJob: Job? = null
    /**
     * Volatile because the poll loop and exchange read it on IO threads while close may set it
     * from any thread.
     */
    @Volatile private var closed = false
    private var lastConnectLogMs = 0L

    // Level names the rig has rejected; they are never queried again.
    private val unsupportedLevels: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun start(scope: CoroutineScope) {
        // Cancelling the previous job keeps repeated start calls from running two poll loops on
        // the same connection.
        pollJob?.cancel()
        pollJob = scope.launch(Dispatchers.IO) {
            while (isActive && !closed) {
                pollOnce()
                delay(pollMs)
            }
        }
    }

    override fun close() {
        // Set before disconnecting so any exchange that runs afterwards throws "closed" instead of
        // reopening the socket.
        closed = true
        pollJob?.cancel()
        synchronized(lock) { disconnect() }
        flow.update { RigState() }
    }

    /** One read cycle; an I/O failure leaves the flow disconnected. */
    fun pollOnce() {
        try {
            // orNull swallows only RPRT errors, so a getter the rig rejects yields null while a
            // transport failure escapes to the catch below.
            val f = orNull { readFrequency() }
            val m = orNull { readMode() }
            // A rejected "t" query counts as not transmitting.
            val transmitting = orNull { query("t", 1).first().trim() == "1" } ?: false
            // ALC and SWR are only read while transmitting; ALC is scaled by 10.
            val alc = if (transmitting) level("ALC")?.let { it * 10f } else null
            val swr = if (transmitting) level("SWR") else null
            // The frequency keeps its last known value when the read fails, but the mode is
            // overwritten and becomes null when rejected.
            flow.update {
                it.copy(
                    connected = true,
                    frequencyHz = f ?: it.frequencyHz,
                    mode = m,
                    transmitting = transmitting,
                    alc = alc,
                    powerW = null,
                    swr = swr,
                    error = null,
                )
            }
        } catch (e: IOException) {
            // Dropping the socket here means the next poll reconnects from scratch.
            synchronized(lock) { disconnect() }
            flow.update {
                it.copy(
                    connected = false,
                    transmitting = false,
                    alc = null,
                    powerW = null,
                    swr = null,
                    error = "rigctld $host:$port: ${e.message}",
                )
            }
        }
    }

    override suspend fun setFrequency(hz: Long) = withContext(Dispatchers.IO) {
        // An RPRT error from the rig propagates to the caller as RigctldException, and the
        // read-back below is skipped.
        command("F $hz")
        // Reflect the tune immediately, don't wait for the next background poll.
        val f = readFrequency()
        if (f != null) flow.update { it.copy(frequencyHz = f) }
    }

    override suspend fun setMode(mode: ControlMode) = withContext(Dispatchers.IO) {
        val name = HamlibModes.toHamlib(mode)
        // Ask to keep the current passband ("-1"); if the rig rejects that, retry with "0".
        try {
            command("M $name -1")
        } catch (e: RigctldException) {
            command("M $name 0")
        }
        // Reads the mode back so the flow shows what the rig actually accepted.
        val m = readMode()
        flow.update { it.copy(mode = m) }
    }

    // --- PttControl: blocking, returns false on failure --------------------------------------

    override fun setPtt(on: Boolean): Boolean = try {
        // Blocks the calling thread for the full round-trip, up to timeoutMs per read.
        command(if (on) "T 1" else "T 0")
        // Remember the ALC at the moment of keying. Unsupported levels return null
        // without a round-trip after the first rejection.
        val key = if (on) level("ALC")?.let { it * 10f } else null
        // If ALC can't be read, alcAtKey keeps the value from the previous keying.
        flow.update { it.copy(transmitting = on, alcAtKey = key ?: it.alcAtKey) }
        true
    } catch (e: IOException) {
        CoreLog.w(TAG, "PTT ${if (on) "on" else "off"} failed: ${e.message}")
        // An RPRT error keeps the link; only a transport failure drops the socket.
        if (e !is RigctldException) synchronized(lock) { disconnect() }
        false
    }

    /**
     * Unlike level, this always queries the rig and never uses or fills unsupportedLevels.
     */
    fun readLevel(name: String): Float? =
        orNull { query("l $name", 1).first().trim().toFloatOrNull() }

    // --- commands --------------------------------------------------

    private inline fun <T> orNull(block: () -> T): T? =
        try { block() } catch (_: RigctldException) { null }

    /**
     * Parsed as a double, so a reply such as "14074000.000000" still yields 14074000.
     */
    private fun readFrequency(): Long? =
        query("f", 1).first().trim().toDoubleOrNull()?.toLong()

    /** Reads the current mode and maps hamlib's mode name to a [ControlMode]. */
    internal fun readMode(): ControlMode? = HamlibModes.toControl(query("m", 2).first())

    private fun level(name: String): Float? {
        // Only RPRT rejections are cached here; a transport failure is not, so the level is tried
        // again after reconnecting.
        if (name in unsupportedLevels) return null
        return try {
            query("l $name", 1).first().trim().toFloatOrNull()
        } catch (_: RigctldException) {
            unsupportedLevels += name
            null
        }
    }

    /** Setter: expects "RPRT 0". */
    internal fun command(cmd: String) {
        val reply = exchange(cmd, 1).first().trim()
        val rprt = rprt(reply)
            ?: throw IOException("rigctld: $cmd -> unexpected '$reply'")
        if (rprt != 0) throw RigctldException(rprt, cmd)
    }

    /** Getter: returns [lines] value lines, or throws on an RPRT error instead. */
    private fun query(cmd: String, lines: Int): List<String> {
        val out = exchange(cmd, lines)
        // exchange has already returned only that line when the reply is an error.
        val first = rprt(out.first().trim())
        if (first != null) throw RigctldException(first, cmd)
        return out
    }

    /**
     * Holding lock from write to last read keeps concurrent callers from reading each other's
     * reply lines.
     */
    private fun exchange(cmd: String, expectedLines: Int): List<String> = synchronized(lock) {
        if (closed) throw IOException("closed")
        val (r, w) = connection()
        try {
            w.write("$cmd\n")
            w.flush()
            val first = r.readLine() ?: throw IOException("rigctld closed the connection")
            // An RPRT line in place of a value is an error reply; no further lines follow.
            if (rprt(first.trim()) != null) return listOf(first)
            val lines = ArrayList<String>(expectedLines).apply { add(first) }
            // Reads exactly expectedLines lines; for "m" with 2, that is the mode line and the
            // line after it.
            repeat(expectedLines - 1) {
                lines.add(r.readLine() ?: throw IOException("rigctld closed the connection"))
            }
            lines
        } catch (e: IOException) {
            // Any failure, including a read timeout, leaves the connection unusable, so it is
            // cleared before rethrowing.
            disconnect()
            throw e
        }
    }

    /**
     * Called only from exchange, while lock is held.
     */
    private fun connection(): Pair<BufferedReader, Writer> {
        val r = reader; val w = writer
        if (r != null && w != null) return r to w
        val s = Socket()
        // Resolve the host first, preferring an IPv4 address; if resolution fails,
        // connect by name instead.
        val resolved = runCatching {
            val all = InetAddress.getAllByName(host)
            (all.firstOrNull { it is Inet4Address } ?: all.first())
        }.getOrNull()
        s.connect(
            resolved?.let { InetSocketAddress(it, port) }
                ?: InetSocketAddress(host, port),
            timeoutMs,
        )
        // Makes readLine throw after timeoutMs instead of hanging forever; the resulting
        // IOException makes exchange disconnect.
        s.soTimeout = timeoutMs
        s.tcpNoDelay = true
        socket = s
        val nr = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.US_ASCII))
        val nw = OutputStreamWriter(s.getOutputStream(), Charsets.US_ASCII)
        reader = nr; writer = nw
        // Connect logging is rate-limited to once per 30 s.
        val now = System.currentTimeMillis()
        // lastConnectLogMs starts at 0, so the first connect always logs. For example, if later
        // connects happen at 10 s and 31 s, only the one at 31 s logs.
        if (now - lastConnectLogMs > 30_000) {
            CoreLog.i(TAG, "connected to rigctld $host:$port")
            lastConnectLogMs = now
        }
        return nr to nw
    }

    private fun disconnect() {
        // Errors from closing are ignored. Clearing reader and writer is what makes connection()
        // open a new socket.
        runCatching { socket?.close() }
        socket = null; reader = null; writer = null
    }

    /** Extracts the code from an `RPRT -11` line, or null if it isn't one. */
    private fun rprt(line: String): Int? =
        if (line.startsWith("RPRT")) line.removePrefix("RPRT").trim().toIntOrNull() else null
}
