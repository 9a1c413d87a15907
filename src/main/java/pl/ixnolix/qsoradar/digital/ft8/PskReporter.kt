/*
 * Turns decoded FT8 slots into reception reports and sends them to PSK Reporter as IPFIX datagrams
 * over UDP. onSlot takes the sender call and optional grid from each decode text through senderOf,
 * drops repeats by call and band, and queues Spot records in pending. tick encodes the queue once
 * the randomised interval passes or the estimate reaches MAX_PAYLOAD, then passes the bytes to
 * send. Both run under the instance lock, which guards pending, lastSent and the packet counters.
 * setStation must supply a usable call and grid before anything is queued.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Random
import java.util.concurrent.Executors
import pl.ixnolix.qsoradar.digital.AppVersion
import pl.ixnolix.qsoradar.digital.CoreLog

/**
 * Sends the senders heard in decoded slots to PSK Reporter as IPFIX packets over UDP.
 *
 * Spots whose message carries no grid are sent with a blank one. Nothing is queued
 * until the station's own call and grid have been set.
 */
class PskReporter(
    private val software: String = "N0CALL QSO Radar ${AppVersion.NAME}",
    private val send: (ByteArray) -> Unit = UdpSender()::send,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: Random = Random(),
) {

    /**
     * Only onSlot checks this, so spots already queued are still sent by tick after it is switched
     * off.
     */
    @Volatile
    var enabled: Boolean = true

    /**
     * setStation is not synchronized, so these are volatile to let the locked onSlot see fresh
     * values.
     */
    @Volatile
    private var myCall: String = ""

    @Volatile
    private var myGrid: String = ""

    private val pending = ArrayList<Spot>()
    private val lastSent = HashMap<String, Pair<Long, Long>>() // call -> (time, band)
    private var sequence = 0
    private val observationId = random.nextInt()
    private var packetsSent = 0
    private var lastTemplatesAt = 0L
    /**
     * The first packet goes out 60 to 120 seconds after construction.
     */
    private var nextSendAt = clock() + firstDelay()

    /** One spot waiting to be sent */
    data class Spot(
        val call: String,
        val grid: String?,
        val frequencyHz: Long,
        val snr: Int,
        val mode: String,
        val timeSec: Long,
    )

    /** Sets the receiving station's own call and grid */
    fun setStation(call: String, grid: String) {
        myCall = call.trim().uppercase()
        myGrid = grid.trim().uppercase()
    }

    /** Queues a spot for each sender decoded in the slot */
    @Synchronized
    fun onSlot(result: Ft8SlotResult, dialHz: Long?) {
        if (!enabled || dialHz == null) return
        // Only the first four characters of the grid must form a valid locator, so a six-character
        // grid such as KO02MD passes.
        if (myCall.length < 3 || !GRID.matches(myGrid.take(4))) return
        val timeSec = result.slotStartMs / 1000
        for (decode in result.decodes) {
            val (call, grid) = senderOf(decode.text) ?: continue
            if (call == myCall) continue
            // Decode offsets are audio offsets above the dial: dial 14_074_000 plus 1_500 gives
            // 14_075_500 Hz, band 14.
            val frequencyHz = dialHz + decode.frequencyHz.toLong()
            val band = frequencyHz / 1_000_000
            val key = lastSent[call]
            // A call that keeps turning up must not fill the spool
            if (key != null && key.second == band &&
                clock() - key.first < CALL_REPEAT_MS
            ) continue
            // one spot per call and band in a packet
            if (pending.none { it.call == call && it.frequencyHz / 1_000_000 == band }) {
                // SNR is clamped to the signed byte range because encode writes it as a single
                // byte.
                pending += Spot(call, grid, frequencyHz, decode.snrDb.coerceIn(-128, 127),
                    FtProtocol.current.label, timeSec)
                // The repeat time is stamped when the spot is queued, not when the packet actually
                // leaves.
                lastSent[call] = clock() to band
            }
        }
        // keep the repeat memory bounded
        if (lastSent.size > 5_000) {
            // Pruning runs only once the map passes 5,000 calls, and then drops entries older than
            // ten minutes.
            lastSent.entries.removeIf { clock() - it.value.first > 600_000L }
        }
    }

    /** Sends the queued spots once the interval is up or the packet grows large */
    @Synchronized
    fun tick() {
        if (pending.isEmpty()) return
        val now = clock()
        // Sends early only when the size estimate reaches MAX_PAYLOAD; otherwise waits for
        // nextSendAt.
        if (now < nextSendAt && encodedSize() < MAX_PAYLOAD) return
        val datagram = encode(now)
        runCatching { send(datagram) }
            .onSuccess {
                CoreLog.i(TAG, "PSK_REPORT spots=${pending.size} bytes=${datagram.size}")
                // With the default UdpSender this counts spots handed to its worker, not datagrams
                // confirmed on the network.
                reported += pending.size
            }
            .onFailure { CoreLog.w(TAG, "PSK_REPORT failed: ${it.message}") }
        // The queue is cleared whether or not send threw, so failed spots are dropped rather than
        // retried.
        pending.clear()
        // Later packets follow every five minutes plus up to 30 seconds of random jitter.
        nextSendAt = now + SEND_INTERVAL_MS + random.nextInt(30_000)
    }

    /** roughly how large the data sets make the packet */
    private fun encodedSize(): Int =
        100 + pending.sumOf { 20 + it.call.length + (it.grid?.length ?: 0) }

    @Volatile
    var reported = 0
        private set

    private fun firstDelay(): Long = 60_000L + random.nextInt(60_000)

    internal fun encode(nowMs: Long): ByteArray {
        // Templates go into the first three packets and then at least hourly, so a collector that
        // missed the early ones can still decode the data sets.
        val withTemplates = packetsSent < 3 || nowMs - lastTemplatesAt >= TEMPLATES_EVERY_MS
        val out = ByteArrayOutputStream()
        if (withTemplates) {
            out.write(senderTemplate())
            out.write(receiverTemplate())
            lastTemplatesAt = nowMs
        }
        out.write(set(RECEIVER_SET) {
            it.utf(myCall)
            it.utf(myGrid)
            it.utf(software)
            it.utf("")
        })
        out.write(set(SENDER_SET) {
            for (spot in pending) {
                it.utf(spot.call)
                // The frequency is written as five big-endian bytes, matching the five-byte length
                // declared in the sender template.
                for (s in intArrayOf(32, 24, 16, 8, 0)) it.writeByte((spot.frequencyHz shr s).toInt())
                it.writeByte(spot.snr)
                it.utf(spot.mode)
                it.utf(spot.grid ?: "")
                it.writeByte(1)
                // The slot start in whole seconds fills the four-byte flowStartSeconds field.
                it.writeInt(spot.timeSec.toInt())
            }
        })
        // encode advances packetsSent and sequence, so every call counts as a sent packet; tick
        // calls it under the lock.
        packetsSent++
        val payload = out.toByteArray()
        return bytes {
            it.writeShort(10)
            // The header is 16 bytes: version, total length, export time in seconds, sequence
            // number and observation id.
            it.writeShort(16 + payload.size)
            it.writeInt((nowMs / 1_000).toInt())
            it.writeInt(++sequence)
            it.writeInt(observationId)
            it.write(payload)
        }
    }

    /** sender template — which fields the data sets here provide, and of which types */
    private fun senderTemplate(): ByteArray = set(2) { out ->
        out.writeShort(SENDER_SET)
        // Field count of the template; it must match the number of field specifiers that follow.
        out.writeShort(7)
        out.field(1, 0xFFFF)    // sender callsign
        out.field(5, 0x0005)    // frequency
        out.field(6, 0x0001)    // SNR
        out.field(10, 0xFFFF)   // mode
        out.field(3, 0xFFFF)    // sender grid
        out.field(11, 0x0001)   // information source
        out.writeShort(0x0096)  // flowStartSeconds
        out.writeShort(0x0004)
    }

    /**
     * Declared as set id 3 with a scope field count, the options-template form, describing the
     * single receiver record.
     */
    private fun receiverTemplate(): ByteArray = set(3) { out ->
        out.writeShort(RECEIVER_SET)
        out.writeShort(4)
        out.writeShort(0)       // no scope fields
        out.field(2, 0xFFFF)    // receiverCallsign
        out.field(4, 0xFFFF)    // receiverLocator
        out.field(8, 0xFFFF)    // decodingSoftware
        out.field(9, 0xFFFF)    // antennaInformation
    }

    private fun DataOutputStream.field(type: Int, length: Int) {
        // The top bit marks an enterprise-specific field, so each specifier is followed by the
        // four-byte ENTERPRISE number.
        writeShort(0x8000 or type)
        writeShort(length)
        writeInt(ENTERPRISE)
    }

    private fun DataOutputStream.utf(s: String) {
        // One length byte followed by the UTF-8 bytes, cut to 254; "SP5ABC" becomes 6 and then six
        // bytes.
        val raw = s.toByteArray(Charsets.UTF_8).let { if (it.size > 254) it.copyOf(254) else it }
        writeByte(raw.size)
        write(raw)
    }

    /** a set: id and length in 4 bytes, then the records padded with zero bytes to a multiple of four */
    private fun set(id: Int, content: (DataOutputStream) -> Unit): ByteArray {
        val raw = bytes(content)
        // Rounds up to a multiple of four: 13 content bytes become 16, with length field 20 and
        // three zero bytes.
        val padded = (raw.size + 3) / 4 * 4
        return bytes {
            it.writeShort(id)
            it.writeShort(4 + padded)
            it.write(raw)
            repeat(padded - raw.size) { _ -> it.writeByte(0) }
        }
    }

    private fun bytes(block: (DataOutputStream) -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).also(block).flush()
        return out.toByteArray()
    }

    /**
     * Sends from a dedicated worker so a slow network never stalls decoding.
     */
    class UdpSender {
        /**
         * A single daemon thread keeps sends in order and does not hold the process open at exit.
         */
        private val worker = Executors.newSingleThreadExecutor { r ->
            Thread(r, "PskReporter").apply { isDaemon = true }
        }
        /**
         * Created on first use, on the worker thread.
         */
        private val socket by lazy { DatagramSocket() }

        fun send(packet: ByteArray) {
            worker.execute {
                runCatching {
                    // The host name is looked up again for every packet.
                    val address = InetAddress.getByName(HOST)
                    socket.send(DatagramPacket(packet, packet.size, address, PORT))
                }.onFailure { CoreLog.w(TAG, "PSK_REPORT send failed: ${it.message}") }
            }
        }
    }

    companion object {
        private const val TAG = "PskReporter"
        const val HOST = "report.pskreporter.info"
        const val PORT = 4739
        private const val ENTERPRISE = 0x768F
        private const val SENDER_SET = 0x50E3     // 20707
        private const val RECEIVER_SET = 0x50E2   // 20706
        private const val SEND_INTERVAL_MS = 5 * 60_000L
        /** the same call on the same band is not spotted again within this time */
        private const val CALL_REPEAT_MS = 5 * 60_000L
        /**
         * Interval after which encode repeats the templates.
         */
        private const val TEMPLATES_EVERY_MS = 60 * 60_000L
        private const val MAX_PAYLOAD = 1_400

        /** plain callsigns, or compound ones with a prefix or suffix */
        private val CALL = Regex("^(?=.*\\d)(?=.*[A-Z])[A-Z0-9]{1,3}[0-9][A-Z0-9]{0,4}(/[A-Z0-9]{1,4})?$|^[A-Z0-9]{1,4}/[A-Z0-9]{3,8}$")
        /**
         * Four-character locator only; encode compares it against the first four characters of the
         * station grid.
         */
        private val GRID = Regex("^[A-R]{2}[0-9]{2}$")

        /**
         * Who is transmitting in a message, and where they are.
         *
         * `CQ CALL GRID`, `CALL CALL REPORT` and `CALL CALL RR73` all have the sender
         * directly after the leading token; after `CQ`, a short all-letter modifier such
         * as POTA may sit in between. Returns null where the sender is hashed (`<...>`)
         * or is not a callsign.
         */
        fun senderOf(text: String): Pair<String, String?>? {
            // Example: "CQ POTA SP5ABC KO02" skips POTA because it has no digit and is four
            // letters, giving SP5ABC with KO02.
            val words = text.trim().split(Regex("\\s+"))
            if (words.size < 2) return null
            val tail = when {
                // CQ: a directive such as POTA sits between the word and the call
                words[0] == "CQ" && words.size >= 3 && !CALL.matches(words[1])
                    && words[1].length <= 4 && words[1].all { it.isLetter() } -> words.drop(2)
                else -> words.drop(1)
            }
            val sender = tail.firstOrNull() ?: return null
            if (sender.startsWith("<")) return null
            if (!CALL.matches(sender)) return null
            // RR73 fits the grid pattern, so it is excluded: "SP5ABC DL1XYZ RR73" yields DL1XYZ
            // with no grid.
            val grid = tail.getOrNull(1)?.takeIf { it != "RR73" && GRID.matches(it) }
            return sender to grid
        }
    }
}
