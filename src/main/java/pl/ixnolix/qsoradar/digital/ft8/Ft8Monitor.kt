/*
 * Turns audio-driven FT8/FT4 decodes into one observable State and routes them, operator actions
 * and WSJT-X logger requests through the sequencer and the optional transmitter. Each decoded slot
 * has our own echoes filtered out first. It then reaches the sequencer, the transmitter, PSK
 * Reporter and the WSJT-X export, and is prepended to the on-screen slot list only while reception
 * is enabled. Operator controls call into the sequencer and then publishTx, which republishes the
 * sequencer snapshot and a WSJT-X status. Nothing can go out on air until attachTx has been
 * called, and echo filtering needs setMyStation first.
 */
package pl.ixnolix.qsoradar.digital.ft8

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pl.ixnolix.qsoradar.digital.AppVersion
import pl.ixnolix.qsoradar.digital.net.WsjtxUdp

/**
 * Live FT8/FT4 monitor. It owns the decode [Ft8Receiver], a [Ft8Sequencer]
 * and, once attached, an [Ft8Transmitter], and turns them into a single
 * observable [State]: decode slots, the active QSO, the TX line, and a log
 * of completed contacts.
 *
 * Decodes also go to PSK Reporter and, when enabled, to the WSJT-X UDP
 * export; replies and halt requests from that export drive the sequencer.
 */
class Ft8Monitor(
    /** How many recent decode slots to keep on screen. */
    private val maxSlots: Int = 40,
    /** Injected clock. */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // One message we transmitted; slotStartMs is the clock at tx_start rounded down to the
    // protocol's slot boundary, and withoutOwnEcho compares it with decode slot starts.
    data class TxRecord(val slotStartMs: Long, val text: String)

    // Immutable snapshot: every change replaces it through a copy inside _state.update, so
    // collectors always see one consistent value.
    data class State(
        val enabled: Boolean = false,
        /** Newest decode slot first. */
        val slots: List<Ft8SlotResult> = emptyList(),
        /** The live QSO state machine, or null when nothing is in progress. */
        val tx: Ft8Sequencer.Snapshot? = null,
        /** Message currently going out on the air (raw text), if any. */
        val transmitting: String? = null,
        /** Newest first: slot it went out in + raw text. */
        val sent: List<TxRecord> = emptyList(),
        /** Completed contacts this session, newest first. */
        val qsos: List<Ft8Sequencer.Qso> = emptyList(),
        /** Protocol the slots above were decoded with. */
        val protocol: FtProtocol = FtProtocol.current,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val sequencer: Ft8Sequencer = Ft8Sequencer()

    /** Audio spectrum fed by the receiver, drawn on the FT screen. */
    val waterfall: Ft8AudioWaterfall = Ft8AudioWaterfall()

    /** Reports decoded heard-stations to PSK Reporter. */
    val pskReporter: PskReporter = PskReporter()

    /**
     * WSJT-X UDP export for logger clients. Fed with decodes, status and
     * completed QSOs; its replies and halt requests drive the sequencer.
     */
    val wsjtx: WsjtxUdp = WsjtxUdp()

    // Trimmed and upper-cased by setMyStation; while it is empty, echo suppression is skipped
    // entirely.
    private var myCall = ""
    private var myGrid = ""

    /** Current dial frequency in Hz, or null when unknown; feed from the rig. */
    @Volatile var dialHz: () -> Long? = { null }

    // Own echoes are removed before the sequencer sees the slot, so our transmissions heard back
    // are not handled as replies. The sequencer and transmitter get every slot, but telemetry and
    // the slot list change only while enabled, so a late result after setEnabled(false) does not
    // repopulate the screen.
    private val receiver = Ft8Receiver(
        onResult = { raw ->
            val result = withoutOwnEcho(raw)
            sequencer.onDecodes(result)
            transmitter?.lastDecodedSlotMs = result.slotStartMs
            if (_state.value.enabled) {   // telemetry only while enabled
                // Wrapped so a PSK Reporter failure cannot stop the slot from reaching the state
                // below.
                runCatching {
                    pskReporter.onSlot(result, dialHz())
                    pskReporter.tick()
                }
            }
            if (_state.value.enabled && wsjtx.enabled) runCatching {
                // Wrapped so a broken export never breaks decoding.
                val mode = FtProtocol.current.label
                // Each decode's audio frequency is cut to whole Hz with toInt, and all decodes
                // share the slot's start time.
                result.decodes.forEach { d ->
                    wsjtx.decode(result.slotStartMs, d.snrDb, d.dtSeconds.toDouble(), d.frequencyHz.toInt(), mode, d.text)
                }
                // A fresh status goes out after every slot, so loggers track QSO progress without
                // operator input.
                sendWsjtxStatus()
            }
            _state.update {
                // Newest first, capped at maxSlots: with the default 40 and a full list, the
                // oldest slot falls off. tx is refreshed because onDecodes may have advanced the
                // QSO.
                if (!it.enabled) it else it.copy(
                    slots = (listOf(result) + it.slots).take(maxSlots),
                    tx = sequencer.snapshot(),
                )
            }
        },
        waterfall = waterfall,
        clock = clock,
    )

    // ---- transmitter ----
    private var transmitter: Ft8Transmitter? = null

    /** Where completed contacts get written. */
    @Volatile var qsoSink: ((Ft8Sequencer.Qso) -> Unit)? = null

    /** TX drive level, dB, clamped to -50..0. */
    var txLevelDb: Double = -10.0
        set(value) { field = value.coerceIn(-50.0, 0.0); transmitter?.levelDb = field }

    init {
        // A completed QSO is prepended to qsos, handed to qsoSink, then mirrored to WSJT-X; each
        // step is wrapped separately, so a failing sink does not block the export.
        sequencer.onQsoComplete = { qso ->
            _state.update { s -> s.copy(qsos = listOf(qso) + s.qsos) }
            runCatching { qsoSink?.invoke(qso) }
            if (wsjtx.enabled) runCatching {         // mirror to the logger clients
                // The logged frequency is dial plus audio offset, e.g. 14_074_000 + 1500 gives
                // 14_075_500 Hz; with no dial known, only the offset is sent. "%+03d" turns a
                // report of -7 into "-07" and 5 into "+05".
                val f0 = dialHz()
                wsjtx.qsoLogged(
                    qso.startedMs, qso.endedMs,
                    qso.dxCall.trim('<', '>'), qso.dxGrid,
                    (f0 ?: 0L) + qso.frequencyHz.toLong(),
                    FtProtocol.current.label,
                    qso.reportSent?.let { String.format("%+03d", it) },
                    qso.reportReceived?.let { String.format("%+03d", it) },
                    myCall, myGrid,
                    Ft8Adif.record(qso, myCall, myGrid, f0),
                )
            }
        }
        // Logger reply to a relayed decode: drive the sequencer as if
        // the operator clicked that decode line.
        wsjtx.onReply = { r -> replyTo(r.message, r.msOfDay) }
        // Logger's "halt transmit": abandon the sequence.
        wsjtx.onHaltTx = { stopTx() }
    }

    /** Receiver audio latency correction, ms. */
    var latencyMs: Int
        get() = receiver.latencyMs
        set(value) { receiver.latencyMs = value }

    /**
     * Toggle reception. Canonical state, not a queue — writing the current
     * value is a no-op. Turning OFF aborts any in-flight TX first.
     */
    fun setEnabled(on: Boolean) {
        // Writing the current value returns at once, so repeated toggles do not restart the
        // receiver.
        if (on == _state.value.enabled) return
        if (on) {
            // The waterfall is cleared before starting, so no spectrum from an earlier session is
            // shown.
            waterfall.clear()
            receiver.start()
        } else {
            // TX is aborted before the receiver stops, so nothing stays keyed after reception is
            // off.
            stopTx()
            receiver.stop()
        }
        _state.update { it.copy(enabled = on) }
    }

    /**
     * Switch between FT8 and FT4. Drops the in-progress QSO and the slot
     * lists, restarts the receiver so it picks the new protocol up, and
     * republishes — the frequency picker watches [State.protocol].
     */
    @Synchronized
    fun setProtocol(protocol: FtProtocol) {
        // Compared with the global FtProtocol.current, not with State.protocol.
        if (protocol == FtProtocol.current) return
        stopTx()
        val wasOn = _state.value.enabled
        // The receiver is stopped before the protocol changes and restarted after, so it runs with
        // the new protocol.
        if (wasOn) receiver.stop()
        FtProtocol.current = protocol
        // Both lists are dropped because their slot times belong to the old protocol.
        _state.update { it.copy(slots = emptyList(), sent = emptyList(), protocol = protocol) }
        if (wasOn) receiver.start()
        publishTx() // also tells WSJT-X clients the new TR period
    }

    /** Wipe the on-screen slots. */
    fun clear() = _state.update { it.copy(slots = emptyList(), sent = emptyList()) }

    fun onAudio(sequence: Long, pcm: ByteArray, length: Int) {
        receiver.onAudio(sequence, pcm, length)
    }

    /**
     * Attach the TX port and start the transmitter. Does nothing if one is
     * already attached.
     */
    @Synchronized
    fun attachTx(port: Ft8TxPort) {
        // A second attach is ignored and the first port stays in use.
        if (transmitter != null) return
        // The transmitter shares the receiver's hashes and reports tx_start/tx_end/tx_aborted back
        // through onTxEvent.
        val tx = Ft8Transmitter(sequencer, port, receiver.hashes, { onTxEvent(it) },
            levelDb = txLevelDb)
        tx.start()
        transmitter = tx
    }

    // ---- sequencing controls ----

    fun setMyStation(call: String, grid: String) {
        // Only the local copies are normalized; the sequencer and PSK Reporter get the raw
        // arguments.
        myCall = call.trim().uppercase()
        // Kept to four characters, e.g. " jo91ab " becomes "JO91".
        myGrid = grid.trim().uppercase().take(4)
        sequencer.configure(call, grid)
        pskReporter.setStation(call, grid)
        publishTx()
    }

    /**
     * Push a WSJT-X Heartbeat + Status so logger clients see the current
     * mode, frequency and QSO state. Failures are swallowed.
     */
    fun sendWsjtxStatus() {
        if (!wsjtx.enabled) return
        runCatching {
            wsjtx.heartbeat(AppVersion.NAME)
            // TX-enabled is reported whenever the sequencer is not IDLE, and transmitting only
            // while a message is on air. The period is whole seconds, e.g. a 15000 ms slot gives
            // 15.
            val tx = sequencer.snapshot()
            val proto = FtProtocol.current
            wsjtx.status(
                dialHz(),
                proto.label,
                tx.dxCall?.trim('<', '>'),   // logger wants the bare call
                null,
                tx.stage != Ft8Sequencer.Stage.IDLE,
                _state.value.transmitting != null,
                tx.txFrequencyHz.toInt(),
                tx.txFrequencyHz.toInt(),
                myCall,
                myGrid,
                null,
                (proto.slotMs / 1000).toInt(),
                tx.nextMessage,
            )
        }
    }

    /**
     * A logger (via [wsjtx]) asked to reply to a decode. Find its exact
     * slot + decode from our on-screen list by message text and run it
     * through [reply]. Falls back to matching the text alone if the
     * time-of-day doesn't line up.
     */
    fun replyTo(message: String, msOfDay: Long) {
        // The first pass matches only a slot whose UTC time of day equals msOfDay exactly, e.g. a
        // slot starting 45 s after midnight gives 45_000. The fallback takes the newest slot with
        // the same text. Both passes scan newest first.
        val slots = _state.value.slots
        val text = message.trim()
        val hit = slots.firstNotNullOfOrNull { sr ->
            if (Math.floorMod(sr.slotStartMs, 86_400_000L) == msOfDay) {
                sr.decodes.firstOrNull { it.text.trim() == text }?.let { it to sr.slotStartMs }
            } else null
        } ?: slots.firstNotNullOfOrNull { sr ->
            sr.decodes.firstOrNull { it.text.trim() == text }?.let { it to sr.slotStartMs }
        }
        // With no match, the request is silently ignored.
        hit?.let { (d, slot) -> reply(d, slot) }
    }

    /** Move our TX audio offset; next TX uses it. */
    fun setTxFrequency(hz: Float) { sequencer.setTxFrequency(hz); publishTx() }

    /** CQ until answered vs. normal 5-min timeout. */
    var unlimitedCq: Boolean
        get() = sequencer.unlimitedCq
        set(value) { sequencer.unlimitedCq = value; sequencer.attendedMs = if (value) 15 * 60_000L else 5 * 60_000L }

    /** Have the sequencer auto-answer the next heard [call]. */
    fun answerNext(call: String): Boolean { val ok = sequencer.answerNext(call); publishTx(); return ok }

    /** Tell the sequencer the operator just acted. */
    fun operatorActive() = sequencer.operatorActive()

    var afterQso: Ft8Sequencer.AfterQso
        get() = sequencer.afterQso
        set(value) { sequencer.afterQso = value }

    /** Operator hit CQ: pick the slot parity to call in. */
    fun callCq() {
        // slot is the start of the current period. With a 15000 ms slot and now at 16_000 into it,
        // slot is 15_000; since the offset of 1_000 is within 1_500 the current slot is used,
        // while at 17_000 the next (30_000) is. Its index parity picks even or odd.
        val now = clock()
        val slot = now - Math.floorMod(now, FtProtocol.current.slotMs)
        // Current slot if we're still within its first tenth, else the next one.
        val cur = if (now - slot <= FtProtocol.current.slotMs / 10) slot else slot + FtProtocol.current.slotMs
        sequencer.callCq(Ft8Sequencer.slotIndex(cur).toInt() and 1)
        publishTx()
    }

    /** Answer a specific station the operator clicked. */
    fun reply(decode: Ft8Decode, slotStartMs: Long) { sequencer.select(decode, slotStartMs, clock()); publishTx() }

    /**
     * Call [call] typed in by the operator: reply to their most recent decode
     * if we heard them, else cold-call them through the sequencer.
     */
    fun callStation(call: String): Boolean {
        // Searches the shown slots newest first for a decode whose sender matches by sameCall.
        val c = call.trim().uppercase()
        // If we heard them this session, reply to that decode.
        val heard = _state.value.slots.firstNotNullOfOrNull { sr ->
            sr.decodes.firstOrNull { d ->
                Ft8Sequencer.Parsed.of(d.text)?.de?.let { de -> Ft8Sequencer.sameCall(de, c) } == true
            }?.let { it to sr.slotStartMs }
        }
        // Heard stations are answered through select; otherwise the cold call uses the same
        // first-tenth slot rule as callCq.
        val ok = if (heard != null) sequencer.select(heard.first, heard.second, clock())
        else {
            val now = clock()
            val slot = now - Math.floorMod(now, FtProtocol.current.slotMs)
            val slotEnd = if (now - slot <= FtProtocol.current.slotMs / 10) slot else slot + FtProtocol.current.slotMs
            sequencer.callStation(c, Ft8Sequencer.slotIndex(slotEnd).toInt() and 1, now)
        }
        publishTx()
        return ok
    }

    fun stopTx() {
        // The sequence is stopped, then any transmission is cut, then state is republished; with
        // no transmitter attached, only the sequencer and state change.
        sequencer.stop()
        transmitter?.abortNow()
        publishTx()
    }

    // ---- auto-sequencer loop ----

    /**
     * Echo suppression: in slots that carried one of our TX records, drop any
     * decode whose sender is us — compared by full call or by base call
     * (before '/'), with hash brackets stripped.
     */
    private fun withoutOwnEcho(r: Ft8SlotResult): Ft8SlotResult {
        val me = myCall
        // Filtering applies only when a call is set and we sent something in exactly this slot.
        if (me.isEmpty() || _state.value.sent.none { it.slotStartMs == r.slotStartMs }) return r
        val base = me.substringBefore('/')
        val kept = r.decodes.filterNot { d ->
            val w = d.text.trim().split(Regex("\\s+"))
            val from = when {
                w.firstOrNull() == "CQ" -> when {
                    w.size >= 4 && w[1].length <= 4 && w[1].all { c -> c.isLetter() } -> w[2]
                    else -> w.getOrNull(1)
                }
                else -> w.getOrNull(1)
            } ?: return@filterNot false
            val s = from.trim('<', '>').uppercase()
            // With myCall "SP9XYZ/P", both "<SP9XYZ>" and "SP9XYZ/M" match through the base call
            // "SP9XYZ".
            s == me || s.substringBefore('/') == base
        }
        // The original object is returned when nothing was dropped.
        return if (kept.size == r.decodes.size) r else r.copy(decodes = kept)
    }

    private fun onTxEvent(event: String) {
        if (event.startsWith("tx_start ")) {
            // Record what is going out and the slot it went out in.
            val slot = clock().let { it - Math.floorMod(it, FtProtocol.current.slotMs) }
            _state.update { s ->
                s.copy(
                    transmitting = event.removePrefix("tx_start "),
                    sent = (listOf(TxRecord(slot, event.removePrefix("tx_start "))) + s.sent).take(maxSlots),
                )
            }
        } else if (event.startsWith("tx_end") || event.startsWith("tx_aborted")) {
            // Ending or aborting clears the on-air text; any other event only republishes.
            _state.update { it.copy(transmitting = null) }
        }
        publishTx()
    }

    private fun publishTx() {
        _state.update { it.copy(tx = sequencer.snapshot()) }
        sendWsjtxStatus()
    }

    fun close() {
        // The export is disabled first, so sendWsjtxStatus returns early from then on;
        // State.enabled is left unchanged.
        wsjtx.enabled = false
        transmitter?.stop()
        receiver.stop()
    }

    companion object {
        /** Dial frequencies (Hz) of the current protocol, for the band picker. */
        val BANDS: List<Pair<String, Long>> get() = FtProtocol.current.bands
    }
}
