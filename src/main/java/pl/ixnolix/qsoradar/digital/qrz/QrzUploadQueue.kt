/*
 * Keeps QSO records waiting for QRZ in a pending file, one record per line, and moves records the
 * server rejects into a failed file. Each rejected record is stored there as a "# reason" line
 * followed by the record line. flush first scans that failed file and moves any record that
 * fixStationCall can now patch back to the end of the queue. It then sends the queue head by head,
 * rewriting the pending file after every step, so a restart resumes at the first unsent record.
 * The public methods are synchronized on the instance, so one queue object never interleaves its
 * file reads and writes.
 */
package pl.ixnolix.qsoradar.digital.qrz

import pl.ixnolix.qsoradar.digital.DigitalLang
import java.io.File

/**
 * Trwala kolejka ADIF do wyslania na QRZ.com. Kolejka siedzi w pliku
 * (jeden rekord na wiersz) i przezywa restart procesu.
 *
 * To, co serwer QRZ odrzucil, laduje w osobnym pliku odrzutow z powodem
 * nad kazdym rekordem.
 */
class QrzUploadQueue(
    private val pending: File,
    private val failed: File,
    private val client: QrzClient = QrzClient(),
) {
    /**
     * Counts from one flush; remaining is the number of records still queued when sending stopped,
     * which is non-zero only after an auth or network error.
     */
    data class Summary(
        val sent: Int,
        val duplicates: Int,
        val rejected: Int,
        /** ile zostalo w kolejce (do ponownego probowania) */
        val remaining: Int,
        /** ostatni blad (zly klucz, brak sieci, odrzucenie), albo null */
        val error: String?,
    )

    @Synchronized
    fun enqueue(records: List<String>) {
        if (records.isEmpty()) return
        pending.parentFile?.mkdirs()
        /**
         * Records are flattened first so that each one takes exactly one line; an embedded line
         * break would otherwise split a record into two queue entries.
         */
        pending.appendText(records.joinToString("") { oneLine(it) + "\n" })
    }

    fun enqueue(record: String) = enqueue(listOf(record))

    @Synchronized
    fun size(): Int = read().size

    /**
     * Wysyla co sie da w kolejnosci. Przerywa na bledzie klucza albo
     * sieci (i oddaje komunikat) - dalsze rekordy zostaja na miejscu.
     * Duplikat traktowany jako "juz jest na QRZ" i usuwany z kolejki.
     * Odrzucony rekord trafia do pliku odrzutow i wypada z kolejki.
     */
    @Synchronized
    fun flush(key: String, userAgent: String): Summary {
        // Odrzucone wczesniej rekordy, ktore da sie teraz naprawic, wracaja do kolejki.
        requeueFixable()
        // The queue is read after requeueFixable, so requeued records come after the ones that
        // were already waiting.
        val queue = read().toMutableList()
        var sent = 0
        var dups = 0
        var rejected = 0
        var error: String? = null

        while (queue.isNotEmpty()) {
            var result = client.insert(key, queue.first(), userAgent)
            // Odrzucenie z powodu niezgodnosci znaku stacji ze znakiem ksiazki:
            // poprawiamy rekord i probujemy jeszcze raz.
            if (result is QrzResult.Rejected) {
                // The station-call patch is tried only once per record; if the patched record is
                // rejected again, it goes to the failed file in its patched form.
                val patched = fixStationCall(queue.first(), result.reason)
                if (patched != null) {
                    queue[0] = patched
                    // The patched record is saved before the retry, so it keeps its patched form
                    // if the process stops mid-send.
                    write(queue)
                    result = client.insert(key, patched, userAgent)
                }
            }
            when (result) {
                is QrzResult.Inserted -> sent++
                QrzResult.Duplicate -> dups++
                is QrzResult.Rejected -> {
                    rejected++
                    failed.parentFile?.mkdirs()
                    // This two-line layout is exactly what requeueFixable parses later.
                    failed.appendText("# ${result.reason}\n${queue.first()}\n")
                    error = DigitalLang.tr(
                        "QRZ odrzucił QSO: ", "QRZ rejected the QSO: ",
                        "QRZ ha rifiutato il QSO: ", "QRZ が QSO を拒否: "
                    ) + result.reason
                }
                is QrzResult.AuthError -> { error = "klucz QRZ: ${result.reason}"; break }
                is QrzResult.NetworkError -> { error = DigitalLang.tr(
                        "brak połączenia z QRZ: ", "no connection to QRZ: ",
                        "nessuna connessione a QRZ: ", "QRZ に接続できません: "
                    ) + result.reason; break }
            }
            // The head is removed only after the server gives a final answer, and the file is
            // rewritten right away.
            queue.removeAt(0)
            write(queue)
        }
        return Summary(sent, dups, rejected, queue.size, error)
    }

    /** Skleja rekord w pojedynczy wiersz ADIF. */
    private fun oneLine(record: String): String = record
        .replace('\r', ' ').replace('\n', ' ').trim()

    /**
     * Przenosi z pliku odrzutow do kolejki te, ktore serwer odsylal do
     * poprawki, ale ktore teraz sam potrafimy naprawic ([fixStationCall]).
     * Te, ktorych nie rozpoznajemy, zostaja w failed jak byly.
     */
    private fun requeueFixable() {
        if (!failed.exists()) return
        val lines = failed.readLines()
        val keep = mutableListOf<String>()
        val requeued = mutableListOf<String>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            // A "# " line is read as a reason only when another line follows it; a final "# " line
            // with nothing after it falls to the else branch and is kept on its own.
            if (line.startsWith("# ") && i + 1 < lines.size) {
                val sent = lines[i + 1].trim()
                val fixed = fixStationCall(sent, line.removePrefix("# "))
                if (fixed != null) requeued += fixed
                else { keep += line; keep += lines[i + 1] }
                i += 2
            } else {
                if (line.isNotBlank()) keep += line
                i++
            }
        }
        // When nothing can be fixed, the failed file is left exactly as it was.
        if (requeued.isEmpty()) return
        enqueue(requeued)
        // Records are appended to pending before failed is rewritten, so a stop between these two
        // steps leaves a record in both files rather than in neither.
        if (keep.isEmpty()) failed.delete() else failed.writeText(keep.joinToString("") { "$it\n" })
    }

    /**
     * Blank lines and surrounding whitespace are dropped, so write's trailing newline never yields
     * an empty record.
     */
    private fun read(): List<String> =
        if (pending.exists()) pending.readLines().map { it.trim() }.filter { it.isNotEmpty() }
        else emptyList()

    private fun write(queue: List<String>) {
        if (queue.isEmpty()) pending.writeText("") else pending.writeText(queue.joinToString("") { "$it\n" })
    }

    companion object {
        /**
         * Wyciaga znak ksiazki z komunikatu serwera ("doesn't match book
         * callsign ...") i, jesli jest on jednym z czlonow STATION_CALLSIGN
         * rozdzielonych '/', podmienia STATION_CALLSIGN w rekordzie na znak
         * ksiazki. Zwraca null, gdy nie ma co naprawiac.
         */
        fun fixStationCall(record: String, reason: String): String? {
            // Example: the reason "doesn't match book callsign sp1abc" gives book = "SP1ABC".
            val book = BOOK.find(reason)?.groupValues?.get(1)?.uppercase() ?: return null
            val m = STATION.find(record) ?: return null
            // The number in the ADIF tag says how many characters of value follow the tag, so the
            // value is cut by that length and not by searching for the next tag.
            val len = m.groupValues[1].toInt()
            val start = m.range.last + 1
            if (start + len > record.length) return null
            val station = record.substring(start, start + len).uppercase()
            // Naprawiamy tylko, gdy znak ksiazki jest czlonem innego znaku stacji.
            if (station == book || !station.split('/').contains(book)) return null

            // The whole tag and its value are replaced, and the length is recomputed from the book
            // call, e.g. <STATION_CALLSIGN:6>SP1ABC.
            var fixed = record.substring(0, m.range.first) +
                "<STATION_CALLSIGN:${book.length}>$book" +
                record.substring(start + len)
            // Pierwotny znak stacji zostaje w komentarzu, o ile rekord nie ma wlasnego.
            if (!fixed.contains("<COMMENT:", ignoreCase = true)) {
                val comment = "as $station"
                // Every <EOR> match gets the comment placed before it; for "as SP1ABC/P", the tag
                // reads <COMMENT:11>.
                fixed = Regex("<EOR>", RegexOption.IGNORE_CASE)
                    .replace(fixed, "<COMMENT:${comment.length}>$comment <EOR>")
            }
            return fixed
        }

        private val BOOK = Regex("doesn'?t match book callsign\\s+([A-Z0-9/]+)", RegexOption.IGNORE_CASE)
        private val STATION = Regex("<STATION_CALLSIGN:(\\d+)>", RegexOption.IGNORE_CASE)
    }
}
