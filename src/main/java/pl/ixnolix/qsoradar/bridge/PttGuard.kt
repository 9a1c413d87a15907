/*
 * Sends one-line rigctld commands over a localhost TCP socket that is opened on first use, and
 * reads back one reply line; isOn and off both go through ask. Any exception, or rigctld closing
 * the connection, closes and drops the socket and yields null, so the next call reconnects.
 */
package pl.ixnolix.qsoradar.bridge

import java.io.BufferedReader
import java.io.EOFException
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Thin client for rigctld's line protocol on localhost, used to query and
 * release PTT. It keeps its own TCP connection and reconnects on demand.
 */
internal class PttGuard(private val port: Int) {
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: Writer? = null

    /**
     * Synchronized so that one thread's command and reply line cannot interleave with another's on
     * the shared socket.
     */
    @Synchronized
    private fun ask(cmd: String): String? = runCatching {
        // A null socket makes this comparison true, as does a closed one, so both cases reconnect.
        if (socket?.isClosed != false) {
            socket = Socket().apply {
                connect(InetSocketAddress("127.0.0.1", this@PttGuard.port), 1000)
                soTimeout = 1500
            }
            reader = socket!!.getInputStream().bufferedReader()
            writer = socket!!.getOutputStream().writer()
        }
        writer!!.write(cmd + "\n")
        writer!!.flush()
        reader!!.readLine() ?: throw EOFException("rigctld closed the connection")
    }.onFailure { runCatching { socket?.close() }; socket = null }.getOrNull()

    /** True only when the rig reports PTT on; false if off or unknown. */
    fun isOn(): Boolean = ask("t")?.trim() == "1"

    /** Best-effort PTT release. */
    fun off() { ask("T 0") }
}
