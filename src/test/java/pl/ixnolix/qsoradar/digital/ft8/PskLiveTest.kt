/*
 * Checks the live spot feed two ways: parseSpot is called directly on a JSON spot, and follow is
 * run against a fake MQTT broker on a local socket. For the broker, the test plays the handshake
 * by hand with Mqtt.read and Mqtt.write, then keeps sending PUBLISH packets. It waits both for a
 * report on the callback and for a keep-alive ping.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PskLiveTest {
    private val spot = """{"sq":1,"f":14075123,"md":"FT8","rp":-12,"t":1765886400,"sc":"SP5ABC","sl":"KO02","rc":"K1ABC","rl":"FN42ab"}"""

    @Test
    fun `a spot of our call gives a report, another sender none`() {
        // The sender call is matched without regard to case, and the report takes rc, rl, rp, f
        // and t in that order.
        assertEquals(PskHeardMe.Report("K1ABC", "FN42ab", -12, 14_075_123L, 1_765_886_400L), PskLive.parseSpot(spot, "sp5abc"))
        assertNull(PskLive.parseSpot(spot, "SP9XYZ"))
    }

    @Test
    fun `spots every few seconds still leave the ping that keeps the session`() {
        ServerSocket(0).use { broker ->
            val reports = LinkedBlockingQueue<PskHeardMe.Report>()
            val live = PskLive({ _, r -> reports.add(r) }, host = "127.0.0.1", port = broker.localPort, tls = false)
            live.follow("SP5ABC")
            broker.accept().use { s ->
                s.soTimeout = 45_000
                val inp = s.getInputStream()
                val out = s.getOutputStream()
                assertEquals(1, Mqtt.read(inp).type)   // CONNECT
                // CONNACK under MQTT: type 2, remaining length 2, no session present and return
                // code 0, so the client treats the connection as accepted.
                Mqtt.write(out, byteArrayOf(0x20, 2, 0, 0))
                assertEquals(8, Mqtt.read(inp).type)   // SUBSCRIBE
                val topic = "pskr/filter/v2/20m/FT8/SP5ABC/K1ABC/KO02/FN42/291/291".toByteArray()
                val body = byteArrayOf(0, topic.size.toByte()) + topic + spot.toByteArray()
                // A QoS 0 PUBLISH has a two-byte topic length, the topic, then the spot as
                // payload, with no packet id.
                val publish = byteArrayOf(0x30) + Mqtt.remainingLength(body.size) + body
                Thread {
                    // The loop ends by exception once the socket is closed, and the daemon flag
                    // keeps it from holding the JVM open.
                    runCatching { while (true) { Mqtt.write(out, publish); Thread.sleep(5_000) } }
                }.apply { isDaemon = true; start() }
                assertEquals("K1ABC", reports.poll(5, TimeUnit.SECONDS)?.rc)
                // Spots arrive every 5 s, but MQTT keep-alive counts only what the client sends,
                // so a PINGREQ must still come before the 45 s read timeout fails the test.
                assertEquals(12, Mqtt.read(inp).type)   // PINGREQ
            }
            live.stop()
        }
    }
}
