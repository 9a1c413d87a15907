package pl.ixnolix.qsoradar.digital.qrz

/**
 * Wynik wywołania QRZ Logbook.
 */
sealed class QrzResult {

    /** Rekord przyjęty (``RESULT=OK`` lub ``REPLACE``, opcjonalny ``LOGID``). */
    data class Inserted(val logId: String?) : QrzResult()

    /** QRZ zgłosił duplikat. */
    object Duplicate : QrzResult()

    /** Odmowa klucza/dostępu ("Invalid API Key / Access denied / … subscription …"). */
    data class AuthError(val reason: String) : QrzResult()

    /** Inny odrzut (``RESULT=FAIL`` + ``REASON``). */
    data class Rejected(val reason: String) : QrzResult()

    /** Błąd transportu (także HTTP spoza 2xx) lub nieznana odpowiedź. */
    data class NetworkError(val reason: String) : QrzResult()
}
