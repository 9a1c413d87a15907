/*
 * Frames audio-bridge messages. write emits a four-byte header followed by the payload, and read
 * parses one framed message back into a Message. Helpers build the versioned hello text and RX
 * payloads, which carry a sequence prefix ahead of the PCM bytes.
 */
package pl.ixnolix.qsoradar.digital.net

import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream

/**
 * Audio bridge framing.
 *
 * Wire: [type:1][flags:1][len:2 BE][payload]. Audio is PCM16 LE at [RATE] Hz,
 * carried in frames of [FRAME_SAMPLES] samples; RX payloads carry a uint16 BE
 * sequence prefix.
 */
object PiAudio {
    const val VERSION = 1
    const val RATE = 12_000
    const val PORT = 4533
    const val RIG_PORT = 4532
    const val FRAME_SAMPLES = 240 // 20 ms

    const val HELLO = 0x01     // "QSORADAR 1"
    const val RX = 0x02        // [seq:2][pcm16...]
    const val TX = 0x03
    const val TX_END = 0x04
    const val TX_DONE = 0x05
    const val PING = 0x06
    const val INFO = 0x07
    const val RIG_LIST = 0x08
    const val SET_RIG = 0x09
    const val VOACAP = 0x0A
    const val VOACAP_GRID = 0x0B

    const val VOACAP_OK = 0
    const val VOACAP_NOT_INSTALLED = 1
    const val VOACAP_FAILED = 2
    const val VOACAP_STARTED = 3

    class Message(val type: Int, val payload: ByteArray)

    fun write(out: OutputStream, type: Int, payload: ByteArray, length: Int = payload.size) {
        /**
         * The length field is two bytes, so longer payloads cannot be framed.
         */
        require(length <= 65535)
        val head = byteArrayOf(
            type.toByte(), 0,
            (length shr 8).toByte(), length.toByte(),
        )
        /**
         * Locking on the stream keeps one message's header, payload and flush together when
         * several threads write to it.
         */
        synchronized(out) {
            out.write(head)
            if (length > 0) out.write(payload, 0, length)
            out.flush()
        }
    }

    fun read(inp: DataInputStream): Message {
        val type = inp.read()
        // Only end of stream before the type byte gets this message; a cut inside the header or
        // payload raises EOFException from the DataInputStream reads.
        if (type < 0) throw EOFException("bridge: connection closed")
        inp.readUnsignedByte() // flags, reserved
        val len = inp.readUnsignedShort()
        val payload = ByteArray(len)
        inp.readFully(payload)
        return Message(type, payload)
    }

    fun hello(out: OutputStream) = write(out, HELLO, "QSORADAR $VERSION".toByteArray())

    fun rxPayload(seq: Int, pcm: ByteArray, length: Int): ByteArray {
        val p = ByteArray(2 + length)
        // Only the low 16 bits of seq are kept; e.g. seq 70000 is sent as 4464.
        p[0] = (seq shr 8).toByte()
        p[1] = seq.toByte()
        System.arraycopy(pcm, 0, p, 2, length)
        return p
    }

    /**
     * Infix and and shl evaluate left to right, so the first byte is masked before shifting; the
     * payload must hold at least two bytes.
     */
    fun rxSequence(payload: ByteArray): Int =
        (payload[0].toInt() and 0xFF shl 8) or (payload[1].toInt() and 0xFF)

    fun isHello(payload: ByteArray): Boolean {
        val text = String(payload)
        // The text after the first space must parse as exactly VERSION, ignoring surrounding
        // whitespace.
        return text.startsWith("QSORADAR ") && text.substringAfter(' ').trim().toIntOrNull() == VERSION
    }
}
