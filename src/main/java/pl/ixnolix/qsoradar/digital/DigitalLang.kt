/*
 * Returns one of four given translations by the current language code; any code other than pl, it
 * or ja yields English.
 */
package pl.ixnolix.qsoradar.digital

import java.util.Locale

/**
 * Wybiera tekst według kodu języka `tag` (domyślnie język systemu). Wszystkie warianty
 * muszą być podane przy każdym użyciu.
 */
object DigitalLang {
    @Volatile
    var tag: String = Locale.getDefault().language

    fun tr(pl: String, en: String, it: String, ja: String): String = when (tag) {
        "pl" -> pl
        "it" -> it
        "ja" -> ja
        else -> en
    }
}
