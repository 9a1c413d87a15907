package pl.ixnolix.qsoradar.digital

/**
 * Wersja aplikacji — jeden wspólny numer dla WSZYSTKICH modułów modemowych.
 */
object AppVersion {
    /** Nazwa aplikacji. */
    const val APP_NAME = "TJ1GD QSO Radar"
    /** Identyfikator agenta aplikacji. */
    const val AGENT = "TJ1GD-QSO-Radar"
    /** Numer wersji pokazywany użytkownikowi. */
    const val NAME = "0.4.6"
}
