/*
 * Wraps the logbook API's INSERT and STATUS actions. Each builds a field map, and call
 * form-encodes it, posts it through the injected transport, parses the reply and classifies it
 * into a QrzResult. The last parsed reply is kept in a volatile field so other threads can read
 * it.
 */
package pl.ixnolix.qsoradar.digital.qrz

import java.io.IOException

/**
 * Klient QRZ Logbook. User-Agent ustawia wywołujący (``QrzLogbook.userAgent``).
 *
 * Transport jest wstrzykiwany ([QrzTransport]): domyślnie [HttpQrzTransport].
 * Błędy ``IOException`` transportu mapuje na [QrzResult.NetworkError].
 */
class QrzClient(private val transport: QrzTransport = HttpQrzTransport) {

    /** Odpowiedź ostatniego wywołania. */
    @Volatile var lastStatus: Map<String, String> = emptyMap()
        private set

    /** ``INSERT`` — wysyła pojedynczy rekord ADIF. */
    fun insert(key: String, record: String, userAgent: String): QrzResult =
        call(
            userAgent,
            mapOf("KEY" to key.trim(), "ACTION" to "INSERT", "ADIF" to record),
        )

    /** ``STATUS`` — sprawdza klucz API. */
    fun status(key: String, userAgent: String): QrzResult =
        call(userAgent, mapOf("KEY" to key.trim(), "ACTION" to "STATUS"))

    private fun call(userAgent: String, fields: Map<String, String>): QrzResult {
        // The key is trimmed before this check, so an empty or whitespace-only key returns
        // AuthError without any network call.
        if (fields["KEY"].isNullOrBlank()) return QrzResult.AuthError("brak klucza API")
        return try {
            val answer = QrzLogbook.parse(transport.post(QrzLogbook.form(fields), userAgent))
            // This is updated only when the transport returns. After an IOException the previous
            // reply stays.
            lastStatus = answer
            QrzLogbook.classify(answer)
        } catch (e: IOException) {
            QrzResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
    }
}
