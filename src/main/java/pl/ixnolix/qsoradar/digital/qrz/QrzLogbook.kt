/*
 * Implements the logbook wire format. form builds the POST body, parse turns the
 * ampersand-separated reply into a map with upper-cased keys, and classify maps that map to a
 * QrzResult. recordsOf splits an ADIF export into single records for separate INSERT calls.
 */
package pl.ixnolix.qsoradar.digital.qrz

import java.net.URLDecoder
import java.net.URLEncoder
import pl.ixnolix.qsoradar.digital.AppVersion
import pl.ixnolix.qsoradar.digital.DigitalLang

/**
 * Protokół QRZ Logbook: User-Agent, kodowanie pól, parsowanie
 * i klasyfikacja odpowiedzi, podział ADIF na rekordy.
 */
object QrzLogbook {

    /** Endpoint API (POST, application/x-www-form-urlencoded). */
    const val URL_API = "https://logbook.qrz.com/api"

    /**
     * User-Agent: ``N0CALL-QSO-Radar/0.4.6[ (<ZNAK>)]``.
     * Przycinany do 128 znaków.
     */
    fun userAgent(myCall: String): String {
        // A blank callsign gives no suffix. Otherwise the callsign is trimmed and upper-cased, so
        // " abc " appends " (ABC)", and the whole value is capped at 128 characters.
        val suffix = if (myCall.isNotBlank()) " (${myCall.trim().uppercase()})" else ""
        return "N0CALL-QSO-Radar/${AppVersion.NAME}$suffix".take(128)
    }

    /**
     * Parsuje odpowiedź QRZ („klucz=wartość&…”, zdekodowane poprzez
     * ``java.net.URLDecoder``), w tym zagnieżdżone pary w ``DATA``, gdy
     * zawiera ``=``. Zagnieżdżone klucze NIE nadpisują zewnętrznych.
     */
    fun parse(text: String): Map<String, String> {
        // Insertion order is kept so that classify quotes the first three entries in reply order.
        val out = LinkedHashMap<String, String>()

        fun addPairs(s: String) {
            for (part in s.split('&')) {
                val eq = part.indexOf('=')
                // Parts without '=' or with an empty key (eq == 0) are skipped.
                if (eq <= 0) continue
                val key = part.substring(0, eq).trim().uppercase()
                // Niepoprawne kodowanie → wartość surowa.
                val raw = part.substring(eq + 1)
                // A malformed % escape makes decode throw, so the raw text is kept. A '+' decodes
                // to a space.
                val value = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw).trim()
                // The first occurrence wins. Top-level pairs are added before DATA's nested ones,
                // so "RESULT=OK&DATA=RESULT%3DFAIL" keeps RESULT=OK.
                if (key !in out) out[key] = value
            }
        }

        // HTML entities are unescaped before splitting, so an "&amp;" separator splits like '&'.
        addPairs(
            text.trim().replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">"),
        )
        val data = out["DATA"]
        if (data != null && data.contains('=')) addPairs(data)
        return out
    }

    /** Klasyfikuje odpowiedź z ``parse`` na [QrzResult] (w tym „duplicate”). */
    fun classify(answer: Map<String, String>): QrzResult {
        val result = answer["RESULT"]?.uppercase()
        val reason = answer["REASON"] ?: ""
        val rl = reason.lowercase()
        return when {
            // Branch order matters. A FAIL whose reason mentions "duplicate" becomes Duplicate. A
            // reason containing "api key" becomes AuthError even under FAIL. A missing RESULT with
            // no matching reason falls through to NetworkError.
            result == "OK" || result == "REPLACE" -> QrzResult.Inserted(answer["LOGID"])
            "duplicate" in rl -> QrzResult.Duplicate
            result == "AUTH" || "invalid api key" in rl || "api key" in rl ||
                "access denied" in rl || "subscription" in rl || "not authorized" in rl ->
                QrzResult.AuthError(reason.ifBlank { DigitalLang.tr("odmowa dostępu", "access denied", "accesso negato", "アクセス拒否") })
            result == "FAIL" -> QrzResult.Rejected(
                reason.ifBlank { DigitalLang.tr("QRZ odrzucił QSO", "QRZ rejected the QSO", "QRZ ha rifiutato il QSO", "QRZ が QSO を拒否") },
            )
            else -> QrzResult.NetworkError(
                DigitalLang.tr("nieznana odpowiedź QRZ: ", "unknown QRZ answer: ", "risposta QRZ sconosciuta: ", "不明な QRZ 応答: ") + answer.entries.take(3).joinToString("&"),
            )
        }
    }

    /** Koduje pola w ciało ``application/x-www-form-urlencoded`` (spacja → ``+``). */
    fun form(fields: Map<String, String>): String =
        fields.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }

    /** Dzieli blob ADIF na pojedyncze rekordy (każdy kończy się ``<EOR>``), bez nagłówka. */
    fun recordsOf(adif: String): List<String> {
        // Only the first <EOH> counts, and everything up to it is dropped.
        val eoh = Regex("<EOH>", RegexOption.IGNORE_CASE).find(adif)
        val body = if (eoh != null) adif.substring(eoh.range.last + 1) else adif
        // Line breaks become spaces. Chunks without "<CALL:", such as the tail after the last
        // <EOR>, are dropped. "<EOH>\n<CALL:3>ABC<EOR>\n" yields ["<CALL:3>ABC <EOR>"].
        return body.split(Regex("<EOR>", RegexOption.IGNORE_CASE))
            .map { it.replace('\n', ' ').replace('\r', ' ').trim() }
            .filter { it.contains("<CALL:", ignoreCase = true) }
            .map { "$it <EOR>" }
    }
}
