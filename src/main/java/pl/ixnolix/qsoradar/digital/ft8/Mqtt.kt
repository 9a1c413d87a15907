/*
 * Encodes the few MQTT 3.1.1 packets a subscribing client sends as byte arrays, and decodes
 * incoming packets from a stream. Callers build bytes with connect, subscribe or the fixed
 * PINGREQ/DISCONNECT arrays and send them through write. read blocks until one whole packet
 * arrives and returns its type, flags and body, and publish splits a PUBLISH body into topic and
 * payload.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * Minimal MQTT 3.1.1 codec: CONNECT, SUBSCRIBE, PINGREQ and DISCONNECT
 * out; packets read in, with PUBLISH split into topic and payload.
 */
object Mqtt {
    /**
     * Packet type numbers as found in the high nibble of the first byte, which read stores in
     * Packet.type.
     */
    const val CONNACK = 2
    const val PUBLISH = 3

    /**
     * Fixed packets: type in the high nibble, then a remaining length of zero.
     */
    val PINGREQ = byteArrayOf(0xC0.toByte(), 0x00)
    val DISCONNECT = byteArrayOf(0xE0.toByte(), 0x00)

    class Packet(val type: Int, val flags: Int, val body: ByteArray)

    /**
     * Seven bits per byte, least significant group first, with 0x80 set while more bytes follow;
     * for example, 321 = 65 + 2*128 encodes as 0xC1 0x02.
     */
    fun remainingLength(n: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var x = n
        do {
            var b = x % 128
            x /= 128
            if (x > 0) b = b or 0x80
            out.write(b)
        } while (x > 0)
        return out.toByteArray()
    }

    private fun str(s: String): ByteArray {
        val b = s.toByteArray(Charsets.UTF_8)
        // A two-byte big-endian length prefix, then the UTF-8 bytes.
        return byteArrayOf((b.size shr 8).toByte(), b.size.toByte()) + b
    }

    private fun packet(first: Int, body: ByteArray): ByteArray =
        byteArrayOf(first.toByte()) + remainingLength(body.size) + body

    fun connect(clientId: String, keepAliveSec: Int): ByteArray {
        // Protocol name, level 4, connect flags 0x02 (clean session), then the keep-alive in
        // seconds, big-endian.
        val vh = str("MQTT") + byteArrayOf(
            0x04, 0x02, (keepAliveSec shr 8).toByte(), keepAliveSec.toByte()
        )
        return packet(0x10, vh + str(clientId))
    }

    fun subscribe(packetId: Int, topic: String): ByteArray {
        // Packet id big-endian, then the topic filter and the requested QoS byte.
        val body = byteArrayOf((packetId shr 8).toByte(), packetId.toByte()) +
            str(topic) + byteArrayOf(0x00) // max QoS 0
        // 0x82 is the SUBSCRIBE type with the flag bits 0010 that MQTT requires.
        return packet(0x82, body)
    }

    fun read(inp: InputStream): Packet {
        val first = inp.read()
        if (first < 0) throw EOFException("MQTT: connection closed")
        var len = 0
        var mult = 1
        while (true) {
            val b = inp.read()
            if (b < 0) throw EOFException("MQTT: connection closed")
            // Decodes the same seven-bit groups that remainingLength writes, least significant
            // first.
            len += (b and 0x7F) * mult
            if (b and 0x80 == 0) break
            mult *= 128
            // Allows at most four length bytes; a continuation bit on the fourth makes check throw
            // IllegalStateException.
            check(mult <= 128 * 128 * 128) { "MQTT: bad length" }
        }
        // A single read can return fewer bytes than asked, so the body is gathered in chunks of at
        // most 8192 bytes; a length of 0 gives an empty body.
        val buf = ByteArray(minOf(len, 8192))
        val acc = ByteArrayOutputStream(buf.size)
        var off = 0
        while (off < len) {
            val n = inp.read(buf, 0, minOf(buf.size, len - off))
            if (n < 0) throw EOFException("MQTT: connection closed")
            acc.write(buf, 0, n)
            off += n
        }
        return Packet(first shr 4, first and 0x0F, acc.toByteArray())
    }

    /** PUBLISH → (topic, payload). */
    fun publish(p: Packet): Pair<String, ByteArray> {
        check(p.body.size >= 2) { "MQTT: bad PUBLISH" }
        // The first two body bytes hold the topic length, big-endian.
        val tl = (p.body[0].toInt() and 0xFF shl 8) or (p.body[1].toInt() and 0xFF)
        check(2 + tl <= p.body.size) { "MQTT: bad PUBLISH" }
        val topic = String(p.body, 2, tl, Charsets.UTF_8)
        var start = 2 + tl
        // QoS is in flag bits 1–2; when it is nonzero, the two-byte packet id after the topic is
        // skipped.
        if ((p.flags shr 1) and 0x03 > 0) start += 2 // QoS>0 carries a packet id
        check(start <= p.body.size) { "MQTT: bad PUBLISH" }
        return topic to p.body.copyOfRange(start, p.body.size)
    }

    fun write(out: OutputStream, bytes: ByteArray) {
        // Flushing sends each packet at once instead of leaving it in a buffered stream.
        out.write(bytes)
        out.flush()
    }
}
