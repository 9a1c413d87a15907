/*
 * Drives transmission from a daemon thread: each loop picks a target slot, asks the sequencer
 * whether to send, encodes the message as FT8 or FT4 audio and streams it to the port. Clock and
 * sleep are injectable. start, stop and abortNow reach the thread only through the volatile
 * running and abort flags. runSlot waits for lastDecodedSlotMs, which the decoding side sets.
 */
package pl.ixnolix.qsoradar.digital.ft8

import kotlin.math.pow
import kotlin.math.roundToInt
import pl.ixnolix.qsoradar.digital.CoreLog
import pl.ixnolix.qsoradar.digital.DigitalLang

class Ft8Transmitter(
    private val sequencer: Ft8Sequencer,
    private val port: Ft8TxPort,
    private val hashes: Ft8CallsignHashes,
    private val onEvent: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: (Long) -> Unit = Thread::sleep,
    private val leadMs: Long = 60,
    private val pipelineMs: Long = 80,
    @Volatile var levelDb: Double = -10.0
) {
    @Volatile private var running = false
    @Volatile private var abort = false
    private var thread: Thread? = null

    /** Start (ms) of the slot most recently decoded. */
    @Volatile var lastDecodedSlotMs: Long = Long.MIN_VALUE

    /** Text of the message currently going over the air (set during TX). */
    @Volatile var transmittingText: String? = null
        private set

    @Synchronized
    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "TJ1GD-FT8-TX").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        running = false
        // abort ends an ongoing transmission at its next block; the interrupt breaks a pending
        // sleep and ends the loop.
        abort = true
        thread?.interrupt()
        thread = null
    }

    fun abortNow() { abort = true }

    private fun loop() {
        try {
            while (running) {
                val proto = FtProtocol.current
                val slotMs = proto.slotMs
                val now = clock()
                val ownSlot = now - Math.floorMod(now, slotMs)
                // Catch the current slot if it's still early enough, otherwise wait for the next one.
                val target = if (now - ownSlot <= proto.latestStartMs - 500) ownSlot else ownSlot + slotMs
                if (target > now) sleep(target - now)
                if (!running) break
                // If the protocol changed while waiting, don't key a slot of stale length.
                if (FtProtocol.current == proto) runSlot(target)
                // Don't re-enter the same slot right away.
                val end = clock()
                // Because this pause is at most 250 ms, runSlot can be called for the same slot
                // several times, re-checking the sequencer each time.
                if (end < target + slotMs) sleep(minOf(250L, target + slotMs - end))
            }
        } catch (e: InterruptedException) {
            // Interrupted by stop(); a transmission it cut short ends as stopped.
            if (transmittingText != null) {
                transmittingText = null
                onEvent("tx_aborted")
                sequencer.stop(DigitalLang.tr("TX: zatrzymane", "TX: stopped", "TX: fermato", "TX: 停止"))
            }
        } finally {
            // Releases PTT on any exit, including stop() and exceptions, also when keyOn was sent
            // but the port does not report transmitting yet.
            port.keyOff()
        }
    }

    /** Transmit our message for the given slot (start ms), if there is one. */
    fun runSlot(slotStartMs: Long) {
        if (!sequencer.isTxSlot(slotStartMs)) return

        // Wait briefly for the previous slot's decode so the TX decision uses fresh results;
        // bounded so the slot isn't missed.
        val proto = FtProtocol.current
        val latestStart = proto.latestStartMs
        // Waits for the previous slot's decode for at most half the keying window; with FT8 it
        // gives up 1000 ms after slot start.
        while (lastDecodedSlotMs < slotStartMs - proto.slotMs
            && clock() < slotStartMs + latestStart / 2) {
            sleep(20)
        }
        // Re-checked because the sequencer may have changed while waiting.
        if (!sequencer.isTxSlot(slotStartMs)) return

        if (!port.allowed) {
            sequencer.stop(DigitalLang.tr("TX: nadawanie niedozwolone (włącz „Zezwól na nadawanie”)", "TX: transmitting not allowed (turn on “Allow transmitting”)",
                "TX: trasmissione non consentita (attiva «Consenti trasmissione»)",
                "TX: 送信が許可されていません (「送信を許可」をオン)"))
            onEvent("blocked"); return
        }
        // Never start a transmission after the slot's safe window has passed.
        if (clock() > slotStartMs + latestStart) return
        // Don't begin a new transmission while one is on air.
        if (port.transmitting) return
        // A null text ends the slot without transmitting.
        val text = sequencer.beginTransmission() ?: return
        val payload = Ft8Message.pack(text, hashes)
        if (payload == null) {
            sequencer.stop(DigitalLang.tr("TX: nie da się zakodować ", "TX: cannot encode ",
                "TX: impossibile codificare ", "TX: エンコードできません ") + "„" + text + "”")
            return
        }
        val freq = sequencer.snapshot().txFrequencyHz
        val wave = if (proto == FtProtocol.FT4)
            Ft4Encoder.synthesize(Ft4Encoder.tones(payload), freq.toDouble(), RATE)
        else
            Ft8Encoder.synthesize(Ft8Encoder.tones(payload), freq.toDouble(), RATE)
        transmit(slotStartMs, text, wave)
    }

    private fun transmit(slotStartMs: Long, text: String, wave: FloatArray) {
        // Clearing abort here means only an abortNow after this point stops this transmission.
        abort = false
        val keyAt = slotStartMs + KEY_AT_MS
        val keyWait = keyAt - clock()
        if (keyWait > 0) sleep(keyWait)
        port.keyOn()
        // Wait for the radio to actually be transmitting before we spend the slot.
        val keyDeadline = clock() + KEY_TIMEOUT_MS
        // Polls every 10 ms for up to 1.2 s for the port to report transmitting.
        while (!port.transmitting && clock() < keyDeadline && !abort) sleep(10)
        if (!port.transmitting) {
            port.keyOff()
            sequencer.stop(DigitalLang.tr("TX: radio nie przeszło na nadawanie", "TX: the radio did not go to transmit",
                "TX: la radio non è passata in trasmissione", "TX: 無線機が送信になりません"))
            onEvent("key_failed"); return
        }
        transmittingText = text
        onEvent("tx_start $text")
        CoreLog.i(TAG, "${FtProtocol.current.label}_TX start slot=${(slotStartMs / 1000) % 86400} text=\"$text\"")
        val signalWriteAt = slotStartMs + SIGNAL_AT_MS - pipelineMs    // audio leads the RF by the pipeline
        // Leading zeros let the signal enter the pipeline pipelineMs before SIGNAL_AT_MS. With
        // defaults, if keying finished at 250 ms, that is 420 - 250 = 170 ms, or 7497 samples.
        val silence = (((signalWriteAt - clock()).coerceAtLeast(0L)) * RATE / 1000).toInt()
        val total = silence + wave.size

        val block = ByteArray(BLOCK * 2)
        val start = clock()
        var sent = 0
        var completed = true
        while (sent < total) {
            if (abort || !port.transmitting || !port.allowed) { completed = false; break }
            // Pace so writes stay just ahead of real time.
            val audioDue = sent * 1000L / RATE
            val ahead = audioDue - (clock() - start)
            if (ahead > leadMs) { sleep(ahead - leadMs); continue }
            val n = minOf(BLOCK, total - sent)
            // Recomputed per block, so changes to levelDb apply mid-transmission; -10 dB gives
            // about 0.316.
            val gain = 10.0.pow(levelDb.coerceIn(-50.0, 0.0) / 20.0)   // TX level as a digital gain
            for (i in 0 until n) {
                val idx = sent + i - silence
                val s = if (idx < 0) 0 else (wave[idx] * gain * 32767).roundToInt()
                // Signed 16-bit little-endian PCM, low byte first.
                block[2 * i] = s.toByte()
                block[2 * i + 1] = (s ushr 8).toByte()
            }
            port.audio(block, n * 2)
            sent += n
        }
        // Let the audio pipeline drain the tail before releasing PTT.
        if (completed) sleep(pipelineMs + 60)
        port.keyOff()
        transmittingText = null
        CoreLog.i(TAG, "FT8_TX end completed=$completed")
        onEvent(if (completed) "tx_end" else "tx_aborted")
        // Only a full transmission advances the sequencer; any break stops it, with the reason
        // depending on whether abort was set.
        if (completed) sequencer.endTransmission()
        else sequencer.stop(if (abort) DigitalLang.tr("TX: zatrzymane", "TX: stopped", "TX: fermato", "TX: 停止")
            else DigitalLang.tr("TX: przerwane (radio/połączenie)", "TX: interrupted (radio/connection)", "TX: interrotto (radio/connessione)", "TX: 中断 (無線機/接続)"))
    }

    companion object {
        private const val TAG = "Ft8Tx"
        private const val RATE = 44100
        /**
         * 882 samples at 44.1 kHz is 20 ms, and the buffer holds two bytes per sample.
         */
        private const val BLOCK = 882                // 20 ms
        private const val KEY_AT_MS = 200L
        private const val SIGNAL_AT_MS = 500L
        private const val KEY_TIMEOUT_MS = 1_200L
    }
}
