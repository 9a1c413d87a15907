/*
 * Sends every log call through one replaceable sink, which writes to stderr by default. The four
 * level helpers all go through `emit`. `emit` swallows any exception thrown by the sink, so a
 * failing sink never reaches the caller.
 */
package pl.ixnolix.qsoradar.digital

/**
 * Jedno niezależne od Androida miejsce logowania modułu digital.
 *
 * Priorytety mają znane numeryczne odpowiedniki Androida (`Log.D..Log.E`), aby logger
 * aplikacyjny mógł przekazać je bez pośredniej klasy. Domyślny sink pisze na stderr.
 */
object CoreLog {
    const val DEBUG = 3
    const val INFO = 4
    const val WARN = 5
    const val ERROR = 6

    fun interface Sink {
        fun log(priority: Int, tag: String, message: String, error: Throwable?)
    }

    /**
     * Any priority other than DEBUG, INFO or WARN prints as E, including values below 3 or above
     * 6.
     */
    private val stderr = Sink { priority, tag, message, error ->
        val level = when (priority) {
            DEBUG -> "D"
            INFO -> "I"
            WARN -> "W"
            else -> "E"
        }
        System.err.println("$level/$tag: $message")
        error?.printStackTrace()
    }

    /**
     * Volatile, so a sink swapped on one thread is seen by log calls on other threads; later
     * messages go only to the new sink.
     */
    @Volatile
    var sink: Sink = stderr

    fun d(tag: String, message: String) = emit(DEBUG, tag, message, null)
    fun i(tag: String, message: String) = emit(INFO, tag, message, null)
    fun w(tag: String, message: String, error: Throwable? = null) = emit(WARN, tag, message, error)
    fun e(tag: String, message: String, error: Throwable? = null) = emit(ERROR, tag, message, error)

    private fun emit(priority: Int, tag: String, message: String, error: Throwable?) {
        try {
            sink.log(priority, tag, message, error)
        } catch (ignored: Throwable) {
            // Błąd sinka jest pomijany; logowanie nigdy nie przerywa wywołującego.
        }
    }
}
