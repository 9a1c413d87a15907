/*
 * Sends WSJT-X format UDP datagrams, built with WsjtxProtocol.Writer, to a configurable host and
 * port, and reads messages sent back on the same socket. Setting enabled opens a MulticastSocket
 * on an ephemeral port and starts a daemon thread that loops on receive and passes each datagram
 * to handle. handle parses the datagram with WsjtxProtocol.Reader and calls onReply or onHaltTx.
 * The public send path drops messages silently while there is no socket or while disabled. close
 * sends a type 6 message and then closes the socket, which ends the receive loop.
 */
package pl.ixnolix.qsoradar.digital.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException

import pl.ixnolix.qsoradar.digital.CoreLog

/**
 * WSJT-X UDP compatibility, in both directions. It sends decodes, status, heartbeats, clear and
 * logged-QSO messages to a logging program (default 127.0.0.1:2237).
 *
 * Also listens on the same socket for messages coming back from the logger: reply (type 4) with
 * the selected station and the message text, and halt-Tx (type 8). [onReply]/[onHaltTx] receive
 * those.
 */
class WsjtxUdp(
    host: String = "127.0.0.1",
    port: Int = 2237,
    id: String = "WSJT-X",
) {
    /**
     * host and port are read on every send and id on every Writer, so a change applies to the next
     * datagram without reopening the socket.
     */
    @Volatile var host: String = host
    @Volatile var port: Int = port
    @Volatile var id: String = id

    /** Called on the receive thread when a reply or halt-Tx message arrives. */
    @Volatile var onReply: ((Reply) -> Unit)? = null
    @Volatile var onHaltTx: (() -> Unit)? = null

    /** Turning this on opens the socket and receive thread; turning it off closes them. */
    @Volatile var enabled = false
        set(value) {
            // Assigning the current value returns early, so enabling twice neither reopens the
            // socket nor restarts the thread.
            if (field == value) return
            field = value
            if (value) open() else close()
        }

    /** Message of the last open or send failure, or null. */
    @Volatile var error: String? = null; private set

    /** Number of datagrams sent to [host]:[port]. */
    @Volatile var sentCount: Long = 0; private set

    /**
     * These are written only inside the synchronized open and close, but send reads socket without
     * the lock; a send that meets a closed socket fails inside runCatching, and the message goes
     * to error.
     */
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null
    private var lastHeartbeatMs = 0L

    /** Another loopback port that also gets each plain ADIF record, or null for none. */
    @Volatile var secondaryAdifPort: Int? = 2333

    @Synchronized private fun open() {
        // Reopening first releases any previous socket and thread, which also sends their Close
        // message.
        close()
        runCatching {
            // A MulticastSocket so the TTL can be set for multicast destinations. Bound to an
            // ephemeral port so it receives replies; the timeout bounds the blocking receive and
            // TTL keeps the datagrams on the local network.
            val multicastSocket = MulticastSocket(null)
            multicastSocket.bind(InetSocketAddress(0))
            multicastSocket.soTimeout = 1000
            multicastSocket.timeToLive = 1
            socket = multicastSocket
            // The loop gets the local socket, not the field, so it still sees that socket as
            // closed after close has nulled the field.
            thread = Thread({ receiveLoop(multicastSocket) }, "ZZ0ZZ-WSJTX-UDP").apply { isDaemon = true; start() }
            error = null
            CoreLog.i(TAG, "WSJTX_UDP to $host:$port id=$id")
        }.onFailure {
            error = it.message
            CoreLog.w(TAG, "WSJT-X UDP could not start", it)
        }
    }

    /** Sends a Close message (type 6) before closing the socket and stopping the receive thread. */
    @Synchronized fun close() {
        // This goes through the private send, which does not check enabled; the setter clears
        // enabled before calling close, so the Close message is still sent, and any failure is
        // discarded.
        socket?.let { soc -> runCatching { send(soc, WsjtxProtocol.Writer(WsjtxProtocol.CLOSE, id).bytes()) }; soc.close() }
        socket = null
        // The loop exits because the socket is closed and isClosed becomes true; interrupting does
        // not unblock receive.
        thread?.interrupt(); thread = null
    }

    /** Sends already built message bytes while enabled; a failure is kept in [error]. */
    fun send(bytes: ByteArray) {
        val soc = socket ?: return
        if (!enabled) return
        runCatching { send(soc, bytes) }.onFailure { error = it.message }
    }

    private fun send(soc: DatagramSocket, bytes: ByteArray) {
        soc.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), port))
        sentCount++
        error = null   // a send that has gone through just now clears the last failure
    }

    fun heartbeat(version: String, nowMs: Long = System.currentTimeMillis()) {
        // lastHeartbeatMs starts at 0, so the first call sends; after a send at 100,000, calls
        // until 113,999 return and one at 114,000 sends.
        if (nowMs - lastHeartbeatMs < 14_000) return
        lastHeartbeatMs = nowMs
        send(WsjtxProtocol.Writer(WsjtxProtocol.HEARTBEAT, id)
            .u32(3L).utf8(version).utf8("").bytes())
    }

    fun status(dialHz: Long?, mode: String, dxCall: String?, report: String?,
               txEnabled: Boolean, transmitting: Boolean, rxDf: Int, txDf: Int,
               myCall: String, myGrid: String, dxGrid: String?, periodS: Int, txMessage: String?) {
        // A null dial frequency is sent as 0 and null strings as empty; mode is written in two
        // fields.
        send(WsjtxProtocol.Writer(WsjtxProtocol.STATUS, id)
            .u64(dialHz ?: 0L).utf8(mode).utf8(dxCall ?: "").utf8(report ?: "")
            .utf8(mode).bool(txEnabled).bool(transmitting).bool(false)
            .u32(rxDf.toLong()).u32(txDf.toLong()).utf8(myCall).utf8(myGrid).utf8(dxGrid ?: "")
            .bool(false).utf8("").bool(false).u8(0).u32(0xFFFF_FFFFL)
            .u32(periodS.toLong()).utf8("ZZ0ZZ QSO Radar").utf8(txMessage ?: "")
            .bytes())
    }

    fun decode(slotStartMs: Long, snr: Int, dt: Double, audioHz: Int, mode: String, message: String) {
        // The slot start is reduced with dayMs and the mode mapped with decodeMode before writing.
        send(WsjtxProtocol.Writer(WsjtxProtocol.DECODE, id)
            .bool(true).time(WsjtxProtocol.dayMs(slotStartMs)).i32(snr).f64(dt).u32(audioHz.toLong())
            .utf8(WsjtxProtocol.decodeMode(mode)).utf8(message).bool(false).bool(false)
            .bytes())
    }

    fun clear() {
        send(WsjtxProtocol.Writer(WsjtxProtocol.CLEAR, id).u8(0).bytes())
    }

    fun qsoLogged(startMs: Long, endMs: Long, dxCall: String, dxGrid: String?, rfHz: Long,
                  mode: String, rstSent: String?, rstRcvd: String?, myCall: String,
                  myGrid: String, adifRecord: String) {
        // The end time is written before the call sign and the start time after the report fields,
        // so the argument order differs from the wire order.
        send(WsjtxProtocol.Writer(WsjtxProtocol.QSO_LOGGED, id)
            .dateTime(endMs)
            .utf8(dxCall).utf8(dxGrid ?: "").u64(rfHz).utf8(mode)
            .utf8(rstSent ?: "").utf8(rstRcvd ?: "")
            .utf8("").utf8("").utf8("")
            .dateTime(startMs)
            .utf8("").utf8(myCall).utf8(myGrid).utf8("").utf8("").utf8("")
            .bytes())
        // The record itself as a Logged ADIF message (type 12).
        send(WsjtxProtocol.Writer(WsjtxProtocol.LOGGED_ADIF, id)
            .utf8("<adif_ver:5>3.1.0\n<programid:15>ZZ0ZZ QSO Radar\n<EOH>\n$adifRecord")
            .bytes())
        // The plain ADIF record to a local port as well, sent from the same socket.
        secondaryAdifPort?.let { secondaryPort ->
            socket?.let { soc ->
                runCatching {
                    // This send bypasses enabled, sentCount and error, always targets the loopback
                    // address whatever host is, and any failure is ignored.
                    val bytes = adifRecord.toByteArray()
                    soc.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), secondaryPort))
                }
            }
        }
    }

    private fun receiveLoop(soc: DatagramSocket) {
        // The buffer is reused for every packet; passing packet.length keeps stale bytes from
        // earlier datagrams out of parsing.
        val buf = ByteArray(8192)
        while (!soc.isClosed) {
            try {
                val packet = DatagramPacket(buf, buf.size)
                soc.receive(packet)                 // waits a second, then lets us check the socket
                handle(buf, packet.length)
            } catch (_: SocketTimeoutException) {   // nothing received: keep waiting
            } catch (e: Exception) {
                // Once close has run, the exception from the closed socket is expected and is not
                // logged.
                if (!soc.isClosed) CoreLog.w(TAG, "WSJT-X UDP receive: ${e.message}")
            }
        }
    }

    /**
     * Handles a datagram from a logger: reply (type 4) and halt-Tx (type 8). Other types, and
     * datagrams that fail to parse, are ignored.
     */
    internal fun handle(buf: ByteArray, length: Int) {
        // Only a failure while constructing the Reader returns silently; an exception while
        // reading reply fields propagates to receiveLoop, which logs it.
        val r = runCatching { WsjtxProtocol.Reader(buf, length) }.getOrElse { return }
        when (r.type) {
            WsjtxProtocol.REPLY -> {
                // Fields are read in wire order; null strings become empty, and the unsigned audio
                // offset is narrowed to Int.
                val reply = Reply(r.u32(), r.i32(), r.f64(), r.u32().toInt(), r.utf8() ?: "", r.utf8() ?: "")
                CoreLog.i(TAG, "WSJTX_UDP reply \"${reply.message}\"")
                onReply?.invoke(reply)
            }
            WsjtxProtocol.HALT_TX -> {
                CoreLog.i(TAG, "WSJTX_UDP halt tx")
                onHaltTx?.invoke()
            }
        }
    }

    class Reply(val msOfDay: Long, val snr: Int, val dt: Double, val audioHz: Int, val mode: String, val message: String)

    private companion object { const val TAG = "WsjtxUdp" }
}
