/*
 * Keeps one MQTT subscription open on a PSK Reporter broker for the callsign given to follow, and
 * turns each published spot sent by that call into an onReport callback. follow checks the call,
 * closes any open socket and starts a daemon worker if none is alive. The worker's loop repeats
 * session with backoff until call becomes null, and session connects, subscribes, reads packets
 * and pings on read timeouts and every PING_SEC while packets keep arriving. The volatile call and
 * socket are shared between caller threads and the worker, and closing the socket is how a running
 * session is cut short.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import pl.ixnolix.qsoradar.digital.CoreLog

/**
 * Follow-mode: one MQTT subscription on the PSK Reporter broker for the call the operator is
 * currently working. Every spot published with that callsign as the *sender* arrives as soon
 * as the broker publishes it.
 *
 * Connects over TLS by default; plain TCP when [tls] is false.
 *
 * Reconnect loop retries with exponential backoff; [stop]/[follow(null)] is clean (closes
 * the socket, joins nothing — the loop sees no call and exits).
 */
class PskLive(
    private val onReport: (call: String, PskHeardMe.Report) -> Unit,
    private val onState: (State) -> Unit = {},
    private val host: String = HOST,
    private val port: Int = PORT_TLS,
    private val tls: Boolean = true,
) {
    enum class State { OFF, CONNECTING, LIVE, RETRYING }

    companion object {
        private const val TAG = "PskLive"
        const val HOST = "mqtt.pskreporter.info"
        const val PORT_TLS = 1884
        private const val KEEP_ALIVE_SEC = 60
        private const val PING_SEC = KEEP_ALIVE_SEC / 2

        /**
         * Subscription topic for spots whose sender is [call]; every other level is
         * wildcarded.
         */
        fun topic(call: String): String = "pskr/filter/v2/+/+/$call/#"

        /**
         * Matches "key": value pairs where the value is either a quoted string, kept with its
         * escapes as written in group 3, or a bare number in group 2; nested objects are not
         * captured.
         */
        private val FIELD = Regex("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.]+)")

        /** Parse one publish payload -> Report only if we ARE the sender (`sc`) and have a receiver (`rc`). */
        fun parseSpot(json: String, call: String): PskHeardMe.Report? {
            // Example: {"sc":"SP5ABC","rp":-12} maps sc to SP5ABC and rp to -12, and a repeated
            // key keeps its last value.
            val f = FIELD.findAll(json).associate { m ->
                m.groupValues[1] to (m.groups[3]?.value ?: m.groupValues[2])
            }
            // Callsigns are compared ignoring case, and a spot with a different or missing sender
            // is dropped.
            if (f["sc"]?.trim()?.uppercase(Locale.ROOT) != call.uppercase(Locale.ROOT)) return null
            val rc = f["rc"]?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
            // Locators shorter than four characters become null, and numbers are parsed as doubles
            // and then truncated, so rp -12.7 gives snr -12; values that fail to parse become
            // null.
            return PskHeardMe.Report(
                rc = rc,
                rl = f["rl"]?.trim()?.takeIf { it.length >= 4 },
                snr = f["rp"]?.toDoubleOrNull()?.toInt(),
                freqHz = f["f"]?.toDoubleOrNull()?.toLong(),
                ts = f["t"]?.toDoubleOrNull()?.toLong(),
            )
        }
    }

    @Volatile private var call: String? = null
    @Volatile private var socket: Socket? = null
    private var thread: Thread? = null

    /** Start/stop following [newCall]; a change reconnects to the new topic. Thread entry-safe. */
    @Synchronized
    fun follow(newCall: String?) {
        // Rejects calls under three characters or containing /, + or #, which would change the
        // topic's levels or act as MQTT wildcards; a rejected call is treated like stop.
        val c = newCall?.trim()?.uppercase(Locale.ROOT)
            ?.takeIf { it.length >= 3 && !it.contains('/') && !it.contains('+') && !it.contains('#') }
        // Does nothing when the call is unchanged and either stopped or already served by a live
        // worker; an unchanged call with a dead worker falls through and restarts it.
        if (c == call && (c == null || thread?.isAlive == true)) return
        call = c
        runCatching { socket?.close() }   // drops the current subscription; loop picks up the new call
        if (c == null) { onState(State.OFF); return }
        if (thread?.isAlive != true) {
            // The worker rechecks call under this lock before it ends, so a follow that came while
            // it was leaving is still served.
            thread = Thread({
                do loop() while (synchronized(this) { (call != null).also { if (!it) thread = null } })
            }, "psk-live").apply { isDaemon = true; start() }
        }
    }

    fun stop() = follow(null)

    private fun closeSocket() { runCatching { socket?.close() }; socket = null }

    private fun loop() {
        // Each failed attempt on the same call doubles the wait, 5, 10, 20, 40, 80 and then a cap
        // of 120 seconds; a session that ends without throwing resets it.
        var backoff = 5_000L
        while (true) {
            val c = call ?: return
            onState(State.CONNECTING)
            try {
                session(c)
                backoff = 5_000L
            } catch (e: Exception) {
                if (call == null) break  // switched/stopped — don't log a reconnect that won't happen
                if (call == c) CoreLog.w(TAG, "PSK_LIVE ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                closeSocket()
            }
            if (call == null) break
            if (call == c) {
                onState(State.RETRYING)
                Thread.sleep(backoff)
                backoff = (backoff * 2).coerceAtMost(120_000L)
            }
            // If call changed during the attempt, loop immediately to the new target (no backoff).
        }
        onState(State.OFF)
    }

    /** One connect -> subscribe -> pump -> close cycle for [c]. Throws on anything off-normal. */
    private fun session(c: String) {
        val s = if (tls) (SSLSocketFactory.getDefault().createSocket() as SSLSocket).apply {
            // The broker's certificate must name the host connected to.
            sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        } else Socket()
        // Stored before connecting so that follow can close it and abort a slow connect or a
        // blocked read.
        socket = s
        s.connect(InetSocketAddress(host, port), 15_000)
        s.soTimeout = PING_SEC * 1000   // every PING_SEC idle -> we ping to keep broker alive
        val out = s.getOutputStream()
        val inp = s.getInputStream()
        val clientId = ("N0CALL-QSO-Radar-$c-${(1000..9999).random()}").take(60)
        out.write(Mqtt.connect(clientId, KEEP_ALIVE_SEC)); out.flush()
        val ack = Mqtt.read(inp)
        // Needs a CONNACK (type 2) whose second byte, the return code, is 0; anything else throws
        // and sends the worker down the retry path.
        if (ack.type != Mqtt.CONNACK || ack.body.size < 2 || ack.body[1].toInt() != 0) {
            throw IllegalStateException("CONNACK refused (${ack.body.getOrNull(1)})")
        }
        out.write(Mqtt.subscribe(1, topic(c))); out.flush()
        onState(State.LIVE)
        CoreLog.i(TAG, "PSK_LIVE subscribed ${topic(c)}")
        // The call is checked only between packets, so a change is seen once follow's socket close
        // breaks the read, or after the next packet arrives.
        var lastSent = System.currentTimeMillis()
        while (call == c) {
            // Incoming spots do not count for the keep-alive; only packets we send do.
            if (System.currentTimeMillis() - lastSent >= PING_SEC * 1000L) {
                out.write(Mqtt.PINGREQ); out.flush(); lastSent = System.currentTimeMillis()
            }
            val p = try {
                Mqtt.read(inp)
            } catch (e: SocketTimeoutException) {
                // A timeout means 30 seconds with no packet; sending a PINGREQ keeps the
                // connection inside the 60-second keep-alive.
                out.write(Mqtt.PINGREQ); out.flush()
                lastSent = System.currentTimeMillis()
                continue
            }
            if (p.type == Mqtt.PUBLISH) {
                val (_, payload) = Mqtt.publish(p)
                val r = parseSpot(String(payload, Charsets.UTF_8), c)
                if (r != null) onReport(c, r)
            }
            // Any other packet type is ignored.
        }
        // Reached only when the call changed without the socket failing; the DISCONNECT is sent on
        // a best-effort basis.
        runCatching { out.write(Mqtt.DISCONNECT); out.flush() }
    }
}
