package pl.ixnolix.qsoradar.digital.qrz

import java.io.IOException

/** Transport wołania QRZ — domyślnie ``HttpURLConnection``. */
fun interface QrzTransport {
    /**
     * POST ciała formularza; zwraca ciało odpowiedzi.
     * ``IOException`` = błąd transportu.
     */
    @Throws(IOException::class)
    fun post(body: String, userAgent: String): String
}
