/*
 * Runs one FT8/FT4 exchange at a time as a stage machine that decides which message to send next.
 * Operator calls (callCq, select, callStation, answerNext) set the stage, the DX station and the
 * transmit parity. The radio loop calls isTxSlot, beginTransmission and endTransmission around
 * each slot, and passes every slot's decodes to onDecodes, which collects callers into a queue and
 * moves the exchange on through advance. Every finished contact goes through completeQso, which
 * fires the callback once per round, and then finish, which either starts the next caller or
 * stops. Public entry points are @Synchronized, so they share the mutable fields below under one
 * lock.
 */
package pl.ixnolix.qsoradar.digital.ft8

import pl.ixnolix.qsoradar.digital.DigitalLang.tr

/**
 * Sekwencer QSO FT8/FT4: operator uruchamia odpowiedź/CQ ręcznie,
 * a sekwencer prowadzi kolejne transmisje zwykłej wymiany FT8.
 *
 * ### Stopnie przebiegu QSO
 * ```
 * Gdy MY wołamy CQ:
 *   CQ → [ktoś odpowiada z lokatorem] → TX2 (raport)
 *   → [R+raport] → TX4 (RR73) → koniec
 *
 * Gdy MY odpowiadamy innej stacji:
 *   TX1 (jej znak + mój znak + mój lokator)
 *   → [raport] → TX3 (R+raport) → [RR73/RRR] → TX5 (73) → koniec
 *   → lub: [R+raport] → TX4 (RR73) → koniec
 * ```
 *
 * ### Parzystość (parity = slotIndex & 1)
 * Przy odpowiedzi na wybraną wiadomość nadajemy w oknach przeciwnych do
 * okna, w którym ją odebrano.
 *
 * ### Bezpieczeństwo TX
 *  - Maksymalnie [maxRepeats] transmisji kolejno w trakcie QSO (domyślnie 6),
 *    potem stop z komunikatem statusu — operator widzi i reaguje ręcznie.
 */
class Ft8Sequencer(
    private val maxRepeats: Int = 6,
    /** Limit powtórzeń CQ, gdy [unlimitedCq] jest wyłączone. */
    private val maxCqRepeats: Int = 20,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Gdy true, CQ powtarzane jest bez limitu [maxCqRepeats]. */
    @Volatile var unlimitedCq: Boolean = false

    /** Maksymalny czas od ostatniej aktywności operatora w trybie
     *  [AfterQso.CONTINUE]. Po przekroczeniu sekwencer automatycznie się
     *  zatrzymuje ze statusem "brak operatora". Domyślnie 5 min. */
    var attendedMs: Long = 5 * 60_000L

    /** Ostatnia aktywność operatora. Sekwencer porównuje ją z [clock] przy
     *  każdym [beginTransmission]. */
    @Volatile private var lastOperatorMs: Long = clock()
    /**
     * Not synchronized; it only writes the volatile timestamp. callCq, select and answerNext
     * refresh it, and beginTransmission checks it only while running in CONTINUE mode.
     */
    fun operatorActive() { lastOperatorMs = clock() }

    /**
     * Kept trimmed and uppercased by configure. While it is empty, onDecodes returns at once and
     * configured() rejects every operator action.
     */
    private var myCall = ""
    /**
     * Holds at most four characters, and configured() accepts it only as two letters A–R followed
     * by two digits.
     */
    private var myGrid = ""

    /**
     * CQ and TX1..TX5 each map to exactly one message text in message(). IDLE means there is
     * nothing to send, and isTxSlot is false.
     */
    enum class Stage { IDLE, CQ, TX1, TX2, TX3, TX4, TX5 }

    /**
     * Co zrobić po zakończonym QSO:
     *  - [STOP] — domyślne: zatrzymaj sekwencer, operator woła dalej ręcznie.
     *  - [CONTINUE] — wróć do CQ i od razu odpowiedz najsilniejszej stacji
     *    z kolejki oczekujących (widzianej w ciągu ostatnich 5 slotów).
     */
    enum class AfterQso { STOP, CONTINUE }

    /** Tryb po zakończeniu QSO. [STOP] to minimalne ryzyko (operator musi
     *  potwierdzić ruchem), [CONTINUE] jest wygodne dla DXów ale operator
     *  musi być świadomy że transmisja idzie dalej. */
    @Volatile var afterQso: AfterQso = AfterQso.STOP

    /**
     * Only reset, stop, advance, listenAfterRr73 and finish change this.
     */
    private var stage = Stage.IDLE
    private var dxCall: String? = null
    private var dxGrid: String? = null
    /**
     * Null is formatted by report() as -10, so a TX2 or TX3 message always carries a number.
     */
    private var reportSent: Int? = null      // miałem NADAĆ (dB)
    private var reportReceived: Int? = null  // ile dostałem z drugiej strony
    /**
     * Compared with the low bit of slotIndex. callCq and callStation mask the caller's value with
     * `and 1`, and select derives it from the received slot.
     */
    private var txParity = 0          // które okna czasowe (0/1) nadaję
    private var txFrequencyHz = 1500f  // dopasowywana do audio offsetu stacji, której odpowiadamy
    /**
     * Counts transmissions accepted by beginTransmission in the current stage. It is zeroed by
     * reset and by onDecodes whenever the stage changes.
     */
    private var repeats = 0
    private var qsoStartMs = 0L
    private var status = tr("TX: wyłączone", "TX: off", "TX: spento", "TX: オフ")
    /**
     * Set by completeQso and cleared by reset, so each new exchange can report one contact.
     */
    private var logged = false
    private var afterRr73: String? = null    // ostatnie RR73 wysłane — czekamy na 73

    /** Czy sekwencer ma prawo sam prowadzić QSO i zbierać wołające nas stacje.
     *  Ustawiane true w [callCq]/[answerNext], false w [stop]. */
    private var running = false

    /** Kolejka stacji wołających nas, z którymi jeszcze nie rozmawiamy.
     *  Klucz = znak wołającego. Po zakończonym QSO z
     *  [afterQso]=[AfterQso.CONTINUE] wybieramy najsilniejszy wpis i od razu
     *  ruszamy z QSO. */
    private val waiting = LinkedHashMap<String, Waiting>()
    /** Znaki, z którymi zakończyliśmy QSO w bieżącej sesji — nie trafiają
     *  ponownie do [waiting]. Czyszczone przy [callCq]. */
    private val worked = HashSet<String>()
    /** Slot start ms ostatnio widzianej paczki — używany do timestampowania
     *  [waiting] i odfiltrowywania starych wpisów. */
    private var lastSlotMs = 0L

    /** Wywoływane po każdym pomyślnym zakończeniu wymiany. */
    @Volatile var onQsoComplete: ((Qso) -> Unit)? = null

    /** Do kiedy po zakończonym QSO (bez [AfterQso.CONTINUE]) [onDecodes]
     *  nadal zbiera wołające nas stacje do [waiting]. */
    private var queueOpenUntil: Long = 0L

    /**
     * endedMs defaults to System.currentTimeMillis at construction, not to the injected clock,
     * while startedMs comes from clock or from slot times.
     */
    data class Qso(
        val dxCall: String, val dxGrid: String?,
        val reportSent: Int?, val reportReceived: Int?,
        val startedMs: Long, val frequencyHz: Float,
        val endedMs: Long = System.currentTimeMillis(),
    )

    /** Stan do wyświetlenia w UI. */
    data class Snapshot(
        val stage: Stage, val dxCall: String?, val nextMessage: String?,
        val txParity: Int, val txFrequencyHz: Float, val repeats: Int, val status: String,
        val waiting: List<Waiter> = emptyList(),
    )

    /** Stan jednego elementu kolejki "czekający na nas". */
    data class Waiter(val call: String, val grid: String?, val snr: Int, val slotMs: Long)

    companion object {
        /**
         * Requires at least one digit and one letter somewhere in the string, a base of 1–8
         * letters and digits, and up to two `/`-separated parts of 1–8 characters. A token such as
         * "CQ" fails because it has no digit. It is used only by callStation.
         */
        private val CALL = Regex("^(?=.*[0-9])(?=.*[A-Z])[A-Z0-9]{1,8}(/[A-Z0-9]{1,8}){0,2}\$")
        /** Liczba slotów nasłuchu po wysłanym RR73. */
        private const val AFTER_RR73_SLOTS = 4

        /**
         * Identyfikator okna czasowego (slotu) o danym znaczniku czasu początku:
         * indeks kolejnego `slotMs`-milisekundowego przedziału od epoki Unix.
         * FT8: parzyste okno = 00/30 s, nieparzyste = 15/45 s.
         */
        fun slotIndex(slotStartMs: Long): Long =
            Math.floorDiv(slotStartMs, FtProtocol.current.slotMs)

        /** Porównuje znaki bez nawiasów `<>` i bez względu na wielkość liter. */
        fun sameCall(a: String, b: String): Boolean =
            a.trim('<', '>').equals(b.trim('<', '>'), ignoreCase = true)
    }

    /** Ustawia własny znak i lokator (z ustawień). */
    @Synchronized fun configure(call: String, grid: String) {
        // Uppercasing here lets the plain string comparisons in message() and the key() lookups
        // line up with received calls.
        myCall = call.trim().uppercase()
        myGrid = grid.trim().uppercase().take(4)
    }

    /** Ustawia częstotliwość audio nadawania (Hz), ograniczoną do 200–2900 Hz. */
    @Synchronized fun setTxFrequency(hz: Float) {
        // Out-of-range values are clamped rather than rejected: 3000 becomes 2900 and 100 becomes
        // 200.
        txFrequencyHz = hz.coerceIn(200f, 2900f)
    }

    /**
     * Reading a snapshot also prunes [waiting] through waitingList, so even a UI refresh changes
     * the queue.
     */
    @Synchronized fun snapshot() = Snapshot(
        stage, dxCall, message(), txParity, txFrequencyHz, repeats, status,
        waitingList(),
    )

    /** Usuwa wpisy starsze niż 8 slotów oraz znaki z [worked] i zwraca
     *  aktualną listę oczekujących. */
    private fun waitingList(): List<Waiter> {
        // The cutoff is relative to the last decoded slot, not the clock. With 15 s FT8 slots, an
        // entry older than 120 s before lastSlotMs is dropped.
        val fresh = lastSlotMs - 8 * FtProtocol.current.slotMs
        // Also drops anyone already worked, so the list never offers a finished station again.
        waiting.entries.removeAll { it.value.slotMs < fresh || it.key in worked }
        return waiting.entries.map { Waiter(it.key, it.value.parsed.grid, it.value.snr, it.value.slotMs) }
    }

    /** Operator wybrał [call] z listy oczekujących —
     *  rozpoczynamy QSO z tą stacją jako DX. Zwraca true jeśli ruszyliśmy. */
    @Synchronized fun answerNext(call: String): Boolean {
        if (!configured()) return false
        // The lookup uses key(), so angle brackets and letter case in the argument do not matter.
        // A call absent from the queue changes nothing.
        val hit = waiting.remove(key(call)) ?: return false
        operatorActive()
        // Replays the caller's stored message as if it had answered our CQ. A grid or bare call
        // gives TX2, a report gives TX3, an R-report gives TX4, RR73/RRR gives TX5, and a 73 from
        // an unworked station logs and finishes at once.
        reset(Stage.CQ, null, null)
        advance(hit.parsed, hit.snr)
        // IDLE is checked too, because a 73 handled by finish() without CONTINUE calls stop().
        // Either way the fallback restarts with TX1 and our report set to the stored SNR.
        if (stage == Stage.CQ || stage == Stage.IDLE) {
            // advance() nie rozpoczął QSO — zacznij od zwykłego TX1
            reset(Stage.TX1, hit.parsed.de, hit.parsed.grid)
            reportSent = hit.snr
        }
        // Parity and TX frequency are left as they were; only the stage, DX and running flag
        // change here.
        running = true
        qsoStartMs = clock()
        status = "TX: ${message() ?: "—"}"
        return true
    }

    /** Zatrzymuje nadawanie i czyści stan QSO oraz kolejkę oczekujących. */
    @Synchronized fun stop(reason: String = "TX: zatrzymane") {
        // dxCall, worked and queueOpenUntil are not cleared. finish() and listenAfterRr73 rely on
        // dxCall surviving stop().
        stage = Stage.IDLE; repeats = 0
        status = reason
        afterRr73 = null
        running = false
        // finish() takes a copy of the queue before calling stop and restores it afterwards, so
        // this clear only sticks for an explicit stop.
        waiting.clear()
    }

    /** Ustawia własne CQ i parzystość nadawania. */
    @Synchronized fun callCq(parity: Int): Boolean {
        if (!configured()) {
            status = tr("TX: wpisz swój znak i lokator", "TX: enter your call and locator",
                "TX: inserisci nominativo e locatore", "TX: 自局コールとグリッドを入力")
            return false
        }
        // Clears the DX and the reports, so any later decode addressed to us is treated as a fresh
        // reply to CQ.
        reset(Stage.CQ, null, null)
        // Manualne CQ = operator aktywny.
        operatorActive()
        running = true
        // Nowa sesja → reset "worked".
        worked.clear()
        // Only the low bit is kept, e.g. 3 becomes 1.
        txParity = parity and 1
        status = tr("TX: CQ w oknach ", "TX: CQ in ", "TX: CQ nelle finestre ", "TX: CQ ") +
            parityName(txParity)
        return true
    }

    /**
     * Operator kliknął wiadomość [decode]. Generuje odpowiedź:
     *
     *  - jeśli wiadomość jest adresowana do nas: [advance] względem niej
     *    (gdy nie ruszyło — TX1 do nadawcy),
     *  - w przeciwnym razie: TX1 `<decode.de> MY.call MY.grid`.
     *
     *  Zwraca `false` jeśli wiadomości nie da się sparsować, brak nadawcy
     *  lub nadawca to MY.
     */
    @Synchronized fun select(decode: Ft8Decode, slotStartMs: Long, nowMs: Long): Boolean {
        if (!configured()) {
            status = tr("TX: wpisz swój znak i lokator", "TX: enter your call and locator",
                "TX: inserisci nominativo e locatore", "TX: 自局コールとグリッドを入力")
            return false
        }
        // Null for an empty text, a CQ with more than three tokens after "CQ", or a non-CQ line
        // that is not 2–3 tokens long.
        val parsed = Parsed.of(decode.text)
        if (parsed == null) {
            status = tr("TX: nie da się odpowiedzieć na tę wiadomość",
                "TX: cannot answer this message", "TX: impossibile rispondere a questo messaggio",
                "TX: このメッセージには応答できません")
            return false
        }
        val sender = parsed.de
        if (sender == null) {
            status = tr("TX: brak znaku nadawcy", "TX: no sender call",
                "TX: manca il nominativo del mittente", "TX: 送信局コールなし")
            return false
        }
        // Comparison ignores case and angle brackets, so echoes of our own transmissions are
        // refused in any form.
        if (sameCall(sender, myCall)) {
            status = tr("TX: to Twoja własna wiadomość", "TX: this is your own message",
                "TX: è il tuo messaggio", "TX: 自局のメッセージです")
            return false
        }
        // Operator jawnie kliknął stację — aktualizuj czas aktywności.
        operatorActive()
        // Nadajemy w oknach przeciwnych do okna odebranej wiadomości.
        txParity = ((slotIndex(slotStartMs) + 1) and 1).toInt()
        // Example for the next step: a message received in slot index 101 (odd) gives txParity
        // (101+1) and 1 = 0, so we answer in even slots.
        val addressedToMe = parsed.to != null && sameCall(parsed.to, myCall)
        // TX Hz ustawiamy na częstotliwość klikniętej stacji — chyba że to
        // kontynuacja trwającego QSO adresowana do nas.
        val keepRun = running && addressedToMe
        if (!keepRun) {
            // Follows the clicked station's audio offset, clamped to 200–2900 Hz like
            // setTxFrequency.
            txFrequencyHz = decode.frequencyHz.coerceIn(200f, 2900f)
        }
        qsoStartMs = nowMs
        // Ta stacja jest już obsługiwana — zdejmij ją z waiting.
        waiting.remove(key(sender))
        val statusBefore = status
        if (parsed.to != null && sameCall(parsed.to, myCall)) {
            // Wiadomość do nas — prowadź QSO od jej treści.
            reset(Stage.CQ, null, null)
            // The SNR of the clicked decode becomes our outgoing report in the stages advance sets
            // it for.
            advance(parsed, decode.snrDb)
            // Only a CQ result is treated as "no progress"; the TX1 fallback leaves reportSent
            // null, which TX1 does not use.
            if (stage == Stage.CQ) {
                // advance() nie ruszył — zacznij od TX1 do nadawcy.
                reset(Stage.TX1, sender, parsed.grid)
            }
        } else {
            reset(Stage.TX1, sender, parsed.grid)
            // Stored now so that a later TX3 keeps this value instead of taking the SNR of the
            // station's report message.
            reportSent = decode.snrDb
        }
        // Automatyczne prowadzenie zostaje tylko przy kontynuacji QSO.
        running = keepRun
        // A status set by finish, such as the completed QSO, is kept.
        if (status == statusBefore) status = "TX: ${message()} (${parityName(txParity)}, ${txFrequencyHz.toInt()} Hz)"
        return true
    }

    /** Woła wskazaną stację od TX1. Zwraca false, gdy znak jest
     *  niepoprawny lub jest naszym własnym. */
    @Synchronized fun callStation(call: String, parity: Int, nowMs: Long): Boolean {
        if (!configured()) {
            status = tr("TX: wpisz swój znak i lokator", "TX: enter your call and locator",
                "TX: inserisci nominativo e locatore", "TX: 自局コールとグリッドを入力")
            return false
        }
        // Normalised before validation so lowercase input and stray spaces still pass CALL.
        val c = call.trim().uppercase()
        if (!CALL.matches(c)) {
            status = tr("TX: to nie wygląda na znak: ", "TX: this does not look like a call: ",
                "TX: non sembra un nominativo: ", "TX: コールではありません: ") + c
            return false
        }
        if (sameCall(c, myCall)) {
            status = tr("TX: to Twój własny znak", "TX: this is your own call",
                "TX: è il tuo nominativo", "TX: 自局のコールです")
            return false
        }
        // The grid is unknown, and the TX frequency is left unchanged because there is no decode
        // to copy it from.
        reset(Stage.TX1, c, null); running = false
        txParity = parity and 1
        // nowMs is supplied by the caller, not by clock, so the logged start time follows the
        // caller's clock.
        qsoStartMs = nowMs
        status = "TX: ${message()} (${parityName(txParity)}, ${txFrequencyHz.toInt()} Hz)"
        return true
    }

    /** Wiadomość do nadania w najbliższym oknie (lub null gdy IDLE). */
    @Synchronized fun message(): String? {
        // Taken as a local so the string templates read one consistent value.
        val d = dxCall
        return when (stage) {
            Stage.IDLE -> null
            Stage.CQ -> "CQ $myCall $myGrid"
            Stage.TX1 -> "$d $myCall $myGrid"
            // Example: reportSent -7 gives "<dx> <mycall> -07", and TX3 gives "... R-07".
            Stage.TX2 -> "$d $myCall ${report(reportSent)}"
            Stage.TX3 -> "$d $myCall R${report(reportSent)}"
            Stage.TX4 -> "$d $myCall RR73"
            Stage.TX5 -> "$d $myCall 73"
        }
    }

    /** Czy sekwencer chce nadawać w oknie [slotStartMs] (zgodność parzystości slotu). */
    @Synchronized fun isTxSlot(slotStartMs: Long): Boolean =
        stage != Stage.IDLE && (slotIndex(slotStartMs).toInt() and 1) == txParity

    /**
     * Początek nadawania paczki. Zwraca tekst wiadomości lub `null`, jeśli
     * nie należy nadawać. Po wyczerpaniu limitu powtórzeń automatycznie
     * stop z komunikatem statusu.
     */
    @Synchronized fun beginTransmission(): String? {
        // Nothing is counted or checked while IDLE.
        val msg = message() ?: return null
        // Auto-stop po [attendedMs] braku operatora — tylko w trybie CONTINUE.
        if (running && afterQso == AfterQso.CONTINUE &&
            clock() - lastOperatorMs > attendedMs) {
            stop(tr("TX: zatrzymane – brak operatora od ${attendedMs/60_000} min " +
                    "(tryb „wszyscy + CQ” wymaga obecności przy stacji)",
                "TX: stopped – no operator activity for ${attendedMs/60_000} min " +
                    "(\"all + CQ\" needs you at the station)",
                "TX: fermato – nessuna attività dell'operatore da ${attendedMs/60_000} min",
                "TX: 停止 – ${attendedMs/60_000} 分間操作なし"))
            return null
        }
        // Limit powtórzeń zależy od stage: CQ ma [maxCqRepeats] (lub brak
        // limitu przy [unlimitedCq]), wymiana TX1..TX5 — [maxRepeats].
        val limit = if (stage == Stage.CQ) {
            if (unlimitedCq) Int.MAX_VALUE else maxCqRepeats
        } else maxRepeats
        // With maxRepeats 6, six calls are allowed (repeats 0→6) and the seventh stops with "after
        // 6 attempts". A stage change zeroes the count again.
        if (repeats >= limit) {
            stop(tr("TX: brak odpowiedzi — zatrzymane po ","TX: no answer — stopped after ",
                "TX: nessuna risposta — fermato dopo ","TX: 応答なし — 停止 (試行 ") +
                 "$repeats" + tr(" próbach"," attempts"," tentativi"," 回)"))
            return null
        }
        repeats++
        return msg
    }

    /** Stacja skończyła nadanie. Aktualizuje stage i ewentualnie loguje QSO. */
    @Synchronized fun endTransmission() {
        // Only TX4 and TX5 end the exchange when sent; earlier stages wait for decodes to move
        // them on.
        when (stage) {
            Stage.TX4 -> {            // właśnie nadaliśmy RR73 → kończymy
                completeQso()
                // Saved before finish, because in CONTINUE mode reset() clears dxCall.
                val found = dxCall
                finish(qsoDone(found, "RR73"))
                // Po zatrzymaniu nasłuchujemy jeszcze przez kilka slotów
                // odpowiedzi tej stacji (patrz listenAfterRr73).
                if (stage == Stage.IDLE) {
                    // Set after stop(), which clears afterRr73; reversing the order would lose it.
                    afterRr73 = found
                    afterRr73Slots = 0
                }
            }
            Stage.TX5 -> {            // nadaliśmy 73 → kończymy
                completeQso()
                finish(qsoDone(dxCall, "73"))
            }
            else -> { }
        }
    }

    /** Liczba slotów nasłuchu po wysłanym RR73. */
    private var afterRr73Slots = 0

    /** Aktualizuje stan po odbiorze paczki dekodów. Pod uwagę brane są tylko
     *  wiadomości adresowane do nas (`to == myCall`) od innych stacji.
     *  Wołające nas stacje trafiają do [waiting], a wiadomość bieżącego
     *  rozmówcy (lub najsilniejszego wołającego) prowadzi QSO dalej. */
    @Synchronized fun onDecodes(result: Ft8SlotResult) {
        // Without our own call nothing can be addressed to us, so no state, not even lastSlotMs,
        // is touched.
        if (myCall.isEmpty()) return
        // Each batch's slot time is the reference for queue aging in waitingList and finish.
        lastSlotMs = result.slotStartMs
        // Undecodable texts are dropped, and each parsed message stays paired with its decode for
        // SNR and frequency.
        val parsed = result.decodes.mapNotNull { d ->
            Parsed.of(d.text)?.let { it to d }
        }

        // Wiadomości adresowane do nas, od nadawcy innego niż MY.
        val mineAll = parsed.filter { (p, _) ->
            p.to != null && sameCall(p.to, myCall) && p.de != null && !sameCall(p.de, myCall)
        }

        // Kolejka wołających zbierana tylko gdy sekwencer działa albo trwa
        // okno po zakończonym QSO (queueOpenUntil).
        val catalogActive = running || (stage == Stage.IDLE && clock() < queueOpenUntil)
        // The queue is filled while running, or during the three-minute window finish() opens
        // after a one-off stop.
        if (catalogActive) for ((p, d) in mineAll) {
            val caller = p.de ?: continue
            // The current partner is handled by the exchange itself, never queued.
            if (dxCall?.let { sameCall(caller, it) } == true) continue
            if (key(caller) in worked) continue
            // Pomijamy wiadomości bez lokatora, które nie są samym raportem.
            if (p.grid == null && p.extra != null &&
                (p.report == null || p.roger)) continue
            // Queued are messages with a grid, with no extra at all, or with a plain report;
            // R-reports, RR73, RRR, 73 and other extras are skipped. A later message from the same
            // caller overwrites the earlier entry and its SNR.
            waiting[key(caller)] = Waiting(p, d.snrDb, result.slotStartMs)
        }

        // While idle, decodes only matter for the post-RR73 listening window.
        if (stage == Stage.IDLE) { listenAfterRr73(result); return }

        // W trakcie QSO — tylko bieżący rozmówca; inaczej najsilniejszy wołający.
        val dx = dxCall
        val pick = if (dx != null) {
            // The `!!` holds because mineAll keeps only messages with a sender.
            mineAll.firstOrNull { (p, _) -> sameCall(p.de!!, dx) }
        } else {
            // A worked station is skipped unless it sends an R-report, which the CQ stage answers
            // with RR73 without logging it again.
            mineAll
                .filter { (p, _) -> !(key(p.de!!) in worked && (p.report == null || !p.roger)) }
                .maxByOrNull { it.second.snrDb }
        }
        // No matching message means the stage and repeat count stay as they are.
        pick ?: return
        // Wybierając tę stację dla QSO zdejmujemy ją z [waiting].
        if (dxCall == null) waiting.remove(key(pick.first.de!!))
        val before = stage
        val statusBefore = status
        advance(pick.first, pick.second.snrDb)
        // advance's reset() already zeroes repeats on a new exchange, but a bare stage change such
        // as TX1→TX3 does not, so it is zeroed here to give each stage a full repeat budget.
        if (stage != before) {
            repeats = 0
            // A contact started from CQ is timed from the slot of the first reply, not from when
            // the CQ began.
            if (before == Stage.CQ) qsoStartMs = result.slotStartMs
            // A status set by finish, such as the completed QSO, is kept.
            if (status == statusBefore) status = "TX: ${message() ?: "—"}"
        }
    }

    /** Po wysłanym RR73 nasłuchuje przez [AFTER_RR73_SLOTS] slotów stacji
     *  [afterRr73]. Gdy powtórzy R-raport, nadajemy RR73 ponownie; 73 lub
     *  RR73 kończy nasłuch. */
    private fun listenAfterRr73(result: Ft8SlotResult) {
        // Null outside the window after an RR73 that ended in a stop.
        val callSought = afterRr73 ?: return
        val parsed = result.decodes.mapNotNull { Parsed.of(it.text) }
        // Only the first message from the sought station to us counts.
        val hit = parsed.firstOrNull { p ->
            p.to != null && sameCall(p.to, myCall) && p.de != null && sameCall(p.de, callSought)
        }
        // Stacja nie dostała naszego RR73 i powtarza R-raport — nadaj RR73 jeszcze raz.
        if (hit != null && hit.report != null && hit.roger) {
            // Stage is set directly, without reset(), so dxCall, the reports and logged = true
            // survive. The repeated RR73 is therefore not logged again when endTransmission
            // completes it.
            stage = Stage.TX4
            repeats = 0
            afterRr73 = null
            status = "TX: ${message()}"
            return
        }
        // A 73 or RR73 from the station closes the window at once.
        if (hit != null && (hit.is73 || hit.isRR73)) {
            afterRr73 = null
        } else {
            // Counts every idle batch without an answer; after AFTER_RR73_SLOTS, that is four,
            // listening ends.
            afterRr73Slots++
            if (afterRr73Slots >= AFTER_RR73_SLOTS) afterRr73 = null
        }
    }

    /**
     * Entries keep the whole parsed message so that answerNext and finish can replay it through
     * advance.
     */
    private class Waiting(val parsed: Parsed, val snr: Int, val slotMs: Long)

    /** Przejścia maszyny stanów po wiadomości [m] z SNR [snr]. */
    private fun advance(m: Parsed, snr: Int) {
        /**
         * Messages without a sender cannot move the exchange.
         */
        val sender = m.de ?: return
        when (stage) {
            Stage.IDLE -> { }
            // Decides the entry point of a new exchange from the caller's first message. Anything
            // with a grid, or with no extra at all, falls to the else branch and gets TX2 with our
            // report.
            Stage.CQ -> {
                if (m.grid == null && m.extra != null) {
                    val r = m.report; val rr = m.roger
                    // A plain report means the caller skipped the grid step; we answer with our
                    // R-report and the SNR as our report.
                    if (r != null && !rr) {
                        reset(Stage.TX3, sender, null); reportSent = snr; reportReceived = r
                    } else if (r != null && rr) {
                        // Stacja już zalogowana w tej sesji — nie loguj drugi raz.
                        val already = key(sender) in worked
                        // A caller worked earlier in this session is marked logged, so completing
                        // this RR73 does not fire onQsoComplete twice.
                        reset(Stage.TX4, sender, null); reportSent = snr; reportReceived = r
                        if (already) logged = true
                    } else if (m.isRR73 || m.isRRR) {
                        // No reports are known here, so the logged contact will carry null for
                        // both.
                        reset(Stage.TX5, sender, null)
                    } else if (m.is73 && key(sender) !in worked) {
                        // dxCall potrzebny do zalogowania QSO.
                        dxCall = sender
                        completeQso()
                        finish(qsoDone(sender, "73"))
                    }
                } else {
                    // Odpowiedź z lokatorem (lub bez dodatku) — wysyłamy raport.
                    reset(Stage.TX2, sender, m.grid); reportSent = snr
                }
            }
            // Our TX1 was answered. A plain report leads to our R-report, an R-report leads to
            // RR73, and RR73/RRR leads to 73.
            Stage.TX1 -> when {
                m.report != null && !m.roger -> { stage = Stage.TX3; reportReceived = m.report
                    // Keeps a report chosen earlier in select; otherwise the SNR of this reply is
                    // used.
                    if (reportSent == null) reportSent = snr }
                m.report != null && m.roger  -> { stage = Stage.TX4; reportReceived = m.report }
                m.isRR73 || m.isRRR         -> stage = Stage.TX5
                else                         -> { /* czekamy dalej */ }
            }
            // After our report we expect the caller's R-report. A plain report leaves the stage
            // unchanged, so TX2 is repeated.
            Stage.TX2 -> when {
                m.report != null && m.roger -> { stage = Stage.TX4; reportReceived = m.report }
                m.isRR73 || m.isRRR          -> stage = Stage.TX5
                m.is73                        -> { completeQso(); finish(qsoDone(sender, "73")) }
            }
            Stage.TX3 -> when {
                // Oczekujemy RR73/RRR.
                m.isRR73 || m.isRRR -> stage = Stage.TX5
                // A 73 without RR73 still completes the contact.
                m.is73                -> { completeQso(); finish(qsoDone(sender, "73")) }
                else                  -> { }
            }
            // A 73 can complete the contact while we are still repeating RR73; completeQso's
            // logged flag prevents a second log in endTransmission.
            Stage.TX4 -> when {
                m.is73 -> { completeQso(); finish(qsoDone(sender, "73")) }
            }
            // TX5 is closed by endTransmission once the 73 has been sent.
            Stage.TX5 -> { }
        }
    }

    /** Kończy QSO. Gdy sekwencer działa z afterQso=CONTINUE, wraca do CQ
     *  i od razu odpowiada najsilniejszej stacji z [waiting] widzianej
     *  w ciągu ostatnich 5 slotów. W przeciwnym razie zatrzymuje się. */
    private fun finish(reason: String) {
        // Zapamiętaj rozmówcę w `worked`, żeby nie trafił ponownie do waiting.
        dxCall?.let { worked.add(key(it)); waiting.remove(key(it)) }
        // Continuing needs both automatic mode and CONTINUE; one-off answers from select or
        // callStation always stop.
        if (running && afterQso == AfterQso.CONTINUE) {
            // Odrzuć stare wpisy (starsze niż 5 slotów). Najsilniejszy sygnał bierz.
            val fresh = lastSlotMs - 5 * FtProtocol.current.slotMs
            waiting.entries.removeAll { it.value.slotMs < fresh || it.key in worked }
            val nextKey = waiting.entries.maxByOrNull { it.value.snr }?.key
            // The chosen caller is removed before advance, so it cannot be picked again.
            val next = nextKey?.let { waiting.remove(it) }
            // Clears the finished DX. Without a fresh caller the sequencer stays on CQ and keeps
            // calling with a fresh repeat count.
            reset(Stage.CQ, null, null)
            if (next != null) {
                advance(next.parsed, next.snr)
                qsoStartMs = clock()
            }
            // Example: "TX: QSO with <call> completed (RR73) → <next message>".
            status = "$reason → ${message() ?: ""}"
            return
        }
        // Tryb jednorazowy — zatrzymaj. Jeśli sekwencer działał, zachowaj
        // kolejkę, żeby operator mógł sam kliknąć następną stację.
        val keptWaiting = if (running) LinkedHashMap(waiting) else null
        stop(reason)
        if (keptWaiting != null) {
            // Przywróć waiting wyczyszczone przez stop()
            waiting.putAll(keptWaiting)
            // Przez 3 minuty nadal zbieramy wołające nas stacje.
            queueOpenUntil = clock() + 3 * 60_000L
        }
    }

    /** Wywołuje callback z zakończonym QSO. Idempotentne
     *  — zapamiętuje czy juz zalogowano tę rundę QSO; kontynuacja RR73/73
     *  nie wywoła dubla. */
    private fun completeQso() {
        // Without a DX there is nothing to log, and logged stays unchanged.
        val dx = dxCall ?: return
        if (logged) return
        // Set before the callback, so a repeated completion path in the same round is ignored even
        // if the callback re-enters.
        logged = true
        onQsoComplete?.invoke(Qso(
            dx, dxGrid, reportSent, reportReceived,
            qsoStartMs, txFrequencyHz,
        ))
    }

    /**
     * Single key form for [waiting] and [worked]: "<ab1cd>" and "AB1CD" map to the same entry.
     */
    private fun key(call: String): String = call.trim('<', '>').uppercase()

    /**
     * Resets per-exchange data only. Parity, TX frequency, running, qsoStartMs, the queue and
     * worked are left for the caller to manage.
     */
    private fun reset(newStage: Stage, dx: String?, grid: String?) {
        stage = newStage
        dxCall = dx
        dxGrid = grid
        reportSent = null
        reportReceived = null
        repeats = 0
        logged = false
        // Clearing this ends any post-RR73 listening as soon as a new exchange starts.
        afterRr73 = null
    }

    /**
     * Both must hold, because every outgoing message embeds the call and the CQ and TX1 messages
     * embed the grid.
     */
    private fun configured(): Boolean = myCall.length >= 3 && Regex("[A-R]{2}\\d{2}").matches(myGrid)
    /**
     * Always a sign and two digits: 5 gives "+05", -7 gives "-07", null gives "-10", and 40 is
     * clamped to "+30".
     */
    private fun report(value: Int?): String = "%+03d".format((value ?: -10).coerceIn(-30, 30))
    /**
     * Only FT8 gets the :00/:30 and :15/:45 labels; other protocols get plain even/odd wording.
     */
    private fun parityName(p: Int) = when (FtProtocol.current) {
        FtProtocol.FT8 -> if (p == 0) tr("okna parzyste (:00/:30)","even slots (:00/:30)",
            "finestre pari (:00/:30)","偶数スロット (:00/:30)") else
            tr("okna nieparzyste (:15/:45)","odd slots (:15/:45)",
                "finestre dispari (:15/:45)","奇数スロット (:15/:45)")
        else -> if (p == 0) tr("okna parzyste","even slots",
            "finestre pari","偶数スロット") else tr("okna nieparzyste","odd slots",
            "finestre dispari","奇数スロット")
    }
    /**
     * The call is inserted as given, so a null DX would appear as "null".
     */
    private fun qsoDone(call: String?, end: String): String =
        "TX: " + tr("QSO z $call zakończone","QSO with $call completed",
            "QSO con $call completato", "$call との QSO 完了") +
            " ($end)"

    /**
     * Parsuje linię odebraną: `<to> <de> [<extra>]` lub `CQ [<mod>] <de> [<grid>]`.
     *
     * Przykłady:
     *  - `CQ EJ09`              → de=EJ09, extra=null
     *  - `CQ EJ09 GF55`         → de=EJ09, extra=GF55
     *  - `EJ09 MY R-12`         → to=EJ09, de=MY, extra=R-12
     */
    class Parsed(val to: String?, val de: String?, val extra: String?) {
        /**
         * "RR73" matches the two-letters-two-digits pattern, so it is excluded explicitly.
         */
        val grid: String? = extra?.takeIf { Regex("[A-R]{2}\\d{2}").matches(it) && it != "RR73" }
        /**
         * True only for an R-report such as "R-12", never for RRR or RR73.
         */
        val roger: Boolean = extra?.matches(Regex("R[+-]\\d{2}")) == true
        /**
         * Accepts both plain and R-prefixed reports: "R-12" gives -12, "+05" gives 5, and "73"
         * gives null.
         */
        val report: Int? = extra?.let {
            Regex("R?([+-]\\d{2})").matchEntire(it)?.groupValues?.get(1)?.toInt()
        }
        val isRR73 = extra == "RR73"
        val isRRR = extra == "RRR"
        val is73 = extra == "73"
        companion object {
            /** Rozpoznaje kształt wiadomości po liczbie tokenów. */
            fun of(text: String): Parsed? {
                // Splitting on single spaces and dropping empty pieces makes repeated spaces
                // harmless.
                val t = text.trim().split(' ').filter(String::isNotEmpty)
                return when {
                    t.isEmpty() -> null
                    // CQ: po "CQ" tokeny pozycyjnie:
                    //   1 → de
                    //   2 → de + lokator, lub (gdy drugi token nie jest
                    //       lokatorem) modyfikator + de
                    //   3 → modyfikator + de + extra
                    t[0] == "CQ" -> when (t.size - 1) {
                        // CQ forms always leave `to` null, so onDecodes never treats them as
                        // addressed to us.
                        1 -> Parsed(null, t[1], null)
                        // Two tokens are ambiguous: when the last one is a grid it belongs to the
                        // sender, otherwise the first is a modifier and the second is the sender.
                        2 -> if (Regex("[A-R]{2}\\d{2}").matches(t[2])) Parsed(null, t[1], t[2])
                             else Parsed(null, t[2], null)
                        // With three tokens the first is always taken as the modifier.
                        3 -> Parsed(null, t[2], t[3])
                        else -> null
                    }
                    // `TO DE [EXTRA]`
                    t.size == 2 -> Parsed(t[0], t[1], null)
                    // Any extra token is kept raw; grid, report and the 73 forms are derived from
                    // it by the properties above.
                    t.size == 3 -> Parsed(t[0], t[1], t[2])
                    else -> null
                }
            }
        }
    }
}
