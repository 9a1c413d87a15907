/*
 * Tests RigctldClient against a one-connection fake rigctld run on a daemon thread, whose replies
 * follow the rigctld text protocol. The fake keeps frequency, mode and PTT in fields the test
 * reads back. This lets set commands be checked both on the wire and in client.state after each
 * pollOnce.
 */
package pl.ixnolix.qsoradar.rig

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pl.ixnolix.qsoradar.digital.ControlMode

class RigctldClientTest {
    /** A rigctld that knows frequency, mode and PTT, reads SWR and rejects ALC. */
    private val server = ServerSocket(0)
    private var freq = "145000000"
    private var mode = "FM"
    private var ptt = "0"

    init {
        // Property initialisers and init run in order, so server is already bound when this thread
        // starts and when client is built. A connect that comes before accept waits in the
        // backlog.
        Thread({
            server.accept().use { s ->
                val out = s.getOutputStream().bufferedWriter()
                s.getInputStream().bufferedReader().forEachLine { line ->
                    val a = line.split(' ')
                    out.write(when (a[0]) {
                        "f" -> freq; "m" -> "$mode\n3000"; "t" -> ptt; "l" -> if (a[1] == "SWR") "1.5" else "RPRT -11"
                        "F" -> { freq = a[1]; "RPRT 0" }
                        "M" -> { mode = a[1]; "RPRT 0" }
                        "T" -> { ptt = a[1]; "RPRT 0" }
                        else -> "RPRT -4"
                    } + "\n")
                    out.flush()
                }
            }
        }, "fake-rigctld").apply { isDaemon = true; start() }
    }

    private val client = RigctldClient("127.0.0.1", server.localPort)

    @AfterEach
    fun close() { client.close(); server.close() }

    @Test
    fun `tunes, sets the mode, keys, and reads the meters while transmitting`() {
        client.pollOnce()
        assertTrue(client.state.value.connected)
        assertEquals(145_000_000L, client.state.value.frequencyHz)
        // The fake's FM is reported as NFM.
        assertEquals(ControlMode.NFM, client.state.value.mode)
        runBlocking { client.setFrequency(14_074_000); client.setMode(ControlMode.UDIG) }
        // UDIG goes out as PKTUSB, and state takes the new values without waiting for a poll.
        assertEquals("PKTUSB", mode)
        assertEquals(14_074_000L, client.state.value.frequencyHz)
        assertEquals(ControlMode.UDIG, client.state.value.mode)
        assertTrue(client.setPtt(true))
        client.pollOnce()
        assertTrue(client.state.value.transmitting)
        assertEquals(1.5f, client.state.value.swr)
        // The fake rejects ALC, which leaves alc null while PTT and SWR still arrive.
        assertNull(client.state.value.alc)
    }
}
