/*
 * Runs a bridge in-process on a loopback port and talks to it in PiAudio frames; each in-process
 * case first completes the hello exchange in connect(), then sends one message and checks the
 * framed reply or the rig callback. One case starts the bridge's main in a separate JVM with a
 * settings file, and one drives PttGuard against a fake rigctld that drops its first connection.
 */
package pl.ixnolix.qsoradar.bridge

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pl.ixnolix.qsoradar.digital.net.PiAudio

/** The bridge's message handling, with no sound card, over loopback. */
class BridgeTest {
    /**
     * Completed by the bridge's rig callback; the set-rig case waits on it, and a
     * CompletableFuture keeps only the first values it is given.
     */
    private val chosen = CompletableFuture<Pair<Int, Int>>()
    /**
     * A free port, found by opening and closing a server socket on port 0; the bridge binds it
     * later, and the subprocess case writes it as audioPort.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var out: BufferedOutputStream
    private lateinit var inp: DataInputStream

    /** Starts a bridge and connects to it; returns the info line that follows the hellos. */
    private fun connect(): String {
        val bridge = Bridge(null, 0, 0, null, port, "rigctld – · audio test", { m, b -> chosen.complete(m to b) })
        Thread({ bridge.run() }, "test-bridge").apply { isDaemon = true; start() }
        // Retries the connect up to 50 times, 100 ms apart, while the bridge thread comes up;
        // firstNotNullOf throws if every attempt fails.
        val s = (0 until 50).firstNotNullOf { runCatching { Socket("127.0.0.1", port) }.getOrNull() ?: run { Thread.sleep(100); null } }
        // The 10 s read timeout turns a missing reply into a failure instead of a hang.
        s.soTimeout = 10_000
        out = BufferedOutputStream(s.getOutputStream())
        inp = DataInputStream(s.getInputStream().buffered())
        // The bridge speaks first: its HELLO comes before ours, and the INFO frame follows our
        // hello.
        assertEquals(PiAudio.HELLO, PiAudio.read(inp).type)
        PiAudio.hello(out)
        val info = PiAudio.read(inp)
        assertEquals(PiAudio.INFO, info.type)
        return String(info.payload, Charsets.UTF_8)
    }

    @Test
    fun `hello is answered with the info line`() {
        assertEquals("rigctld – · audio test", connect())
    }

    @Test
    fun `ping is answered`() {
        connect()
        PiAudio.write(out, PiAudio.PING, ByteArray(0))
        assertEquals(PiAudio.PING, PiAudio.read(inp).type)
    }

    @Test
    fun `set-rig reaches the callback`() {
        connect()
        PiAudio.write(out, PiAudio.SET_RIG, "1 9600".toByteArray())
        assertEquals(1 to 9600, chosen.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun `a VOACAP request is started, then answered`() {
        connect()
        PiAudio.write(out, PiAudio.VOACAP, "Model    :VOACAP\r\n".toByteArray(Charsets.ISO_8859_1))
        val started = PiAudio.read(inp)
        assertEquals(PiAudio.VOACAP_GRID, started.type)
        // The first payload byte tells the started notice apart; the second VOACAP_GRID frame must
        // carry a different one.
        assertEquals(PiAudio.VOACAP_STARTED, started.payload[0].toInt())
        val answer = PiAudio.read(inp)
        assertEquals(PiAudio.VOACAP_GRID, answer.type)
        assertNotEquals(PiAudio.VOACAP_STARTED, answer.payload[0].toInt())
    }

    @Test
    fun `without a rigModel setting the bridge waits for no CAT port`() {
        val settings = File(Files.createTempDirectory("bridge").toFile(), "bridge.properties")
        // The settings hold no rigModel key, so the second line of output must already be the ALSA
        // device.
        settings.writeText("alsaDevice=default\naudioPort=$port\n")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Launches the bridge's main on the same classpath; stderr is merged so one reader sees
        // all output.
        val bridge = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "pl.ixnolix.qsoradar.bridge.PiBridgeKt", settings.path)
            .redirectErrorStream(true).start()
        try {
            val lines = bridge.inputStream.bufferedReader()
            lines.readLine()   // the version line
            assertEquals("ALSA device: default", lines.readLine())
        } finally {
            // Stops the child process even when the read or the assert fails.
            bridge.destroy()
        }
    }

    @Test
    fun `PTT release reaches rigctld again after it dropped the connection`() {
        // The fake rigctld answers the first connection's line with "1" and closes it; the first
        // line read on the second connection goes to released, which must be "T 0".
        ServerSocket(0).use { rigctld ->
            val guard = PttGuard(rigctld.localPort)
            val released = CompletableFuture<String>()
            Thread {
                rigctld.accept().use { s ->
                    s.getInputStream().bufferedReader().readLine()
                    s.getOutputStream().write("1\n".toByteArray())
                }
                rigctld.accept().use { s ->
                    released.complete(s.getInputStream().bufferedReader().readLine())
                    s.getOutputStream().write("RPRT 0\n".toByteArray())
                }
            }.apply { isDaemon = true; start() }
            assertTrue(guard.isOn())
            // Gives the fake server time to close the first connection before off() is called.
            Thread.sleep(200)
            guard.off()   // finds the connection closed
            guard.off()
            assertEquals("T 0", released.get(5, TimeUnit.SECONDS))
        }
    }
}
