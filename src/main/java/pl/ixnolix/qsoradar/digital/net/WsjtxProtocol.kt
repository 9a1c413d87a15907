/*
 * Encodes and decodes WSJT-X messages in big-endian Qt QDataStream form. Writer starts every
 * message with magic, schema, type and id, then callers chain typed field appends and take
 * bytes(). Reader checks the magic and reads the same header, after which callers must read fields
 * in exactly the order the sender wrote them. Helpers map mode names to one-character codes and
 * convert epoch milliseconds to and from Qt time-of-day values.
 */
package pl.ixnolix.qsoradar.digital.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * WSJT-X network protocol (Qt QDataStream, schema 2).
 *
 * Decode modes use the one-character encoding (+=FT4, ~=FT8).
 */
object WsjtxProtocol {
    /**
     * The magic exceeds Int range, so toInt keeps its bit pattern for writeInt and readInt.
     */
    const val MAGIC = 0xADBCCBDA.toInt()
    const val SCHEMA = 2

    const val HEARTBEAT = 0
    const val STATUS = 1
    const val DECODE = 2
    const val CLEAR = 3
    const val REPLY = 4
    const val QSO_LOGGED = 5
    const val CLOSE = 6
    const val HALT_TX = 8
    const val LOGGED_ADIF = 12

    fun decodeMode(mode: String): String = when (mode) { "FT4" -> "+"; "FT8" -> "~"; else -> mode }

    class Writer(type: Int, id: String) {
        private val bytes = ByteArrayOutputStream()
        private val out = DataOutputStream(bytes)

        init {
            out.writeInt(MAGIC); out.writeInt(SCHEMA); out.writeInt(type); utf8(id)
        }

        fun utf8(s: String?): Writer {
            // Null is written as length -1, which Reader.utf8 turns back into null; otherwise the
            // length is the UTF-8 byte count.
            if (s == null) out.writeInt(-1) else {
                val b = s.toByteArray(Charsets.UTF_8); out.writeInt(b.size); out.write(b)
            }
            return this
        }

        fun bool(v: Boolean) = apply { out.writeByte(if (v) 1 else 0) }
        fun u8(v: Int) = apply { out.writeByte(v) }
        /**
         * Only the low 32 bits are written; Reader.u32 restores 0..4294967295.
         */
        fun u32(v: Long) = apply { out.writeInt(v.toInt()) }
        fun i32(v: Int) = apply { out.writeInt(v) }
        fun u64(v: Long) = apply { out.writeLong(v) }
        fun f64(v: Double) = apply { out.writeDouble(v) }

        /** Qt time-of-day: ms since midnight. */
        fun time(msOfDay: Long) = apply { out.writeInt(msOfDay.toInt()) }

        /** Qt QDateTime as a UTC date-time: Julian day, ms, spec. */
        fun dateTime(epochMs: Long) = apply {
            // floorDiv keeps pre-1970 times on the earlier day; e.g. epochMs -1 gives day -1 and
            // 86399999 ms.
            val day = Math.floorDiv(epochMs, 86_400_000L)
            out.writeLong(day + 2_440_588L) // 1970-01-01 as a Julian day
            out.writeInt(Math.floorMod(epochMs, 86_400_000L).toInt())
            out.writeByte(1) // Qt::UTC
        }

        fun bytes(): ByteArray = bytes.toByteArray()
    }

    /** Parser over one message; the header is read on construction. */
    class Reader(data: ByteArray, length: Int) {
        private val inp = DataInputStream(ByteArrayInputStream(data, 0, length))
        val type: Int
        val id: String?

        init {
            // A wrong magic throws IllegalArgumentException; a truncated header throws
            // EOFException.
            require(inp.readInt() == MAGIC) { "not a WSJT-X message" }
            inp.readInt() // schema
            type = inp.readInt()
            id = utf8()
        }

        fun utf8(): String? {
            val n = inp.readInt()
            if (n == -1) return null
            // This check stops a corrupt length from allocating a huge array.
            if (n < 0 || n > inp.available()) throw EOFException("WSJT-X string length $n out of range")
            val b = ByteArray(n)
            inp.readFully(b)
            return String(b, Charsets.UTF_8)
        }

        @Throws(IOException::class)
        fun bool(): Boolean = inp.readByte().toInt() != 0

        fun u32(): Long = inp.readInt().toLong() and 0xFFFFFFFFL
        fun i32(): Int = inp.readInt()
        fun f64(): Double = inp.readDouble()

        @Throws(IOException::class)
        fun u8(): Int = inp.readByte().toInt() and 0xFF
    }

    /** Qt time-of-day → epoch millis, resolved against [nowMs] (handles the UTC-midnight wrap). */
    fun epochOfDayMs(msOfDay: Long, nowMs: Long): Long {
        val today = Math.floorDiv(nowMs, 86_400_000L) * 86_400_000L
        // E.g. msOfDay 86390000 seen 5 s after midnight lands almost a day ahead, so it becomes 10
        // s before midnight; times up to a minute ahead stay today.
        val t = today + msOfDay
        // A time far ahead of now means it belongs to yesterday (logged just before UTC midnight).
        return if (t > nowMs + 60_000) t - 86_400_000L else t
    }

    /**
     * Gives 0..86399999 even for negative epochMs.
     */
    fun dayMs(epochMs: Long): Long = Math.floorMod(epochMs, 86_400_000L)

    private fun dateOf(epochMs: Long): LocalDate =
        LocalDate.ofInstant(Instant.ofEpochMilli(epochMs), ZoneOffset.UTC)
}
