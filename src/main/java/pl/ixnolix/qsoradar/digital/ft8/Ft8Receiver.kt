/*
 * Cuts live receive audio into UTC slots and decodes each one. onAudio resamples 44.1 kHz PCM to
 * 12 kHz and feeds the waterfall. Each 12 kHz sample gets a time on a running sample clock that is
 * anchored to the arrival time less latencyMs. Audio only ever arrives late, so the anchor follows
 * the earliest arrival and a late one leaves it alone, unless it is so late that the stream had a
 * gap. The sample is written at its place in its slot's buffer. Once a sample
 * reaches the slot's decode point, or a later slot begins, the buffer goes to the decode thread,
 * which decodes it as FT8 or FT4 and reports the result through onResult.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.util.concurrent.Executors
import pl.ixnolix.qsoradar.digital.CoreLog
import pl.ixnolix.qsoradar.digital.net.Pcm16

/**
 * Slot receiver for FT8/FT4: audio in, one [Ft8SlotResult] out per slot that got audio. Slot
 * times follow [clock], so they line up with every other station's.
 */
class Ft8Receiver(
    private val onResult: (Ft8SlotResult) -> Unit,
    private val waterfall: Ft8AudioWaterfall? = null,
    private val maxCandidates: Int = 140,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Callsign hashes shared by both decoders and the transmitter. */
    val hashes = Ft8CallsignHashes()

    /** How long audio takes to arrive here after it was on air, ms. */
    @Volatile var latencyMs: Int = 0

    private val lock = Any()
    private val resampler = StreamResampler(IN_RATE, RATE)
    @Volatile private var running = false
    private var protocol = FtProtocol.current

    /** Time (ms) of 12 kHz sample 0 on the running sample clock, and samples since then. */
    private var anchorMs = Double.NaN
    private var samples = 0L

    private var slotStartMs = Long.MIN_VALUE
    private var slot: FloatArray? = null
    private var filled = 0

    private val decodeThread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ft8-decode").apply { isDaemon = true }
    }
    private val ft8 by lazy { Ft8Decoder(maxCandidates = maxCandidates, hashes = hashes) }
    private val ft4 by lazy { Ft4Decoder(maxCandidates = maxCandidates, hashes = hashes) }

    fun start() = synchronized(lock) {
        protocol = FtProtocol.current
        resampler.reset()
        anchorMs = Double.NaN
        samples = 0
        slot = null
        slotStartMs = Long.MIN_VALUE
        running = true
    }

    fun stop() = synchronized(lock) {
        running = false
        slot = null
    }

    /** 16-bit little-endian mono PCM at 44.1 kHz. */
    fun onAudio(sequence: Long, pcm: ByteArray, length: Int) {
        if (!running) return
        val input = Pcm16.toFloats(pcm, 0, length)
        val n = input.size
        if (n == 0) return
        synchronized(lock) {
            if (!running) return
            // The chunk's last sample arrived now; its first 12 kHz sample is that much earlier.
            val out = (n.toLong() * RATE / IN_RATE).toInt()
            val firstMs = (clock() - latencyMs) - out * 1000.0 / RATE
            // start() resets the anchor and the count together: the first chunk anchors at firstMs.
            val err = firstMs - (anchorMs + samples * 1000.0 / RATE)
            if (anchorMs.isNaN()) anchorMs = firstMs
            else if (err < 0 || err > RESYNC_MS) anchorMs += err
            resampler.push(input, n) { s ->
                waterfall?.add(s)
                place(s, anchorMs + samples * 1000.0 / RATE)
                samples++
            }
        }
    }

    private fun place(s: Float, atMs: Double) {
        val t = atMs.toLong()
        val start = t - Math.floorMod(t, protocol.slotMs)
        if (start < slotStartMs) return
        if (start > slotStartMs) {
            finish()
            slotStartMs = start
            slot = FloatArray(protocol.slotSamples)
            filled = 0
        }
        val buf = slot ?: return
        val offsetMs = atMs - start
        if (offsetMs >= protocol.decodeAtMs) { finish(); return }
        val i = (offsetMs * RATE / 1000).toInt()
        if (i in buf.indices) { buf[i] = s; filled++ }
    }

    /** Hands the current slot to the decode thread once; a slot with no audio is dropped. */
    private fun finish() {
        val buf = slot ?: return
        slot = null
        if (filled == 0) return
        val start = slotStartMs
        val proto = protocol
        val coverage = (filled.toFloat() / (proto.decodeAtMs * RATE / 1000)).coerceAtMost(1f)
        decodeThread.execute {
            val t0 = System.nanoTime()
            val decodes = runCatching {
                if (proto == FtProtocol.FT4) ft4.decode(buf) else ft8.decode(buf)
            }.onFailure { CoreLog.e(TAG, "decode failed", it) }.getOrDefault(emptyList())
            val ms = (System.nanoTime() - t0) / 1_000_000
            runCatching { onResult(Ft8SlotResult(start, decodes, ms, coverage)) }
                .onFailure { CoreLog.e(TAG, "slot result handler failed", it) }
        }
    }

    companion object {
        private const val TAG = "Ft8Rx"
        private const val IN_RATE = 44_100
        private const val RATE = 12_000
        /** Lateness beyond which the sample clock is re-anchored, ms. */
        private const val RESYNC_MS = 250.0
    }
}
