/*
 * Sends one form-encoded POST to the logbook API endpoint and returns the reply body as UTF-8
 * text. Any status outside 2xx raises IOException, and the connection is always disconnected in
 * the finally block.
 */
package pl.ixnolix.qsoradar.digital.qrz

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Transport QRZ: ``HttpURLConnection`` (POST
 * ``application/x-www-form-urlencoded`` do ``logbook.qrz.com/api``).
 * Odpowiedź spoza 2xx kończy się ``IOException``.
 */
object HttpQrzTransport : QrzTransport {

    override fun post(body: String, userAgent: String): String {
        val conn = URI(QrzLogbook.URL_API).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8",
            )
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies carry their body on errorStream, which may be null, so orEmpty
            // yields "". The error body is read and closed, but the exception carries only the
            // code, for example "HTTP 503".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            if (code !in 200..299) throw IOException("HTTP $code")
            return text
        } finally {
            conn.disconnect()
        }
    }
}
