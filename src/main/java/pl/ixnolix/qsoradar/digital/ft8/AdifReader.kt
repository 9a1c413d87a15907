/*
 * Splits ADIF text into field maps. Scanning starts just past the first <EOH>, or at the start if
 * there is none. Each <NAME:len> tag stores the next len characters under the uppercased name, and
 * <EOR> closes the current record.
 */
package pl.ixnolix.qsoradar.digital.ft8

/** Minimal ADIF `<…>` record parser. */
object AdifReader {

    private val TAG = Regex("""<([A-Za-z0-9_]+)(?::(\d+)(?::[A-Za-z])?)?>""")

    /** Parses the records after `<EOH>` into field maps keyed by uppercase field name. */
    fun records(adif: String): List<Map<String, String>> {
        val out = ArrayList<Map<String, String>>()
        var current = HashMap<String, String>()
        val eoh = Regex("<EOH>", RegexOption.IGNORE_CASE).find(adif)
        var pos = if (eoh != null) eoh.range.last + 1 else 0

        while (true) {
            val m = TAG.find(adif, pos) ?: break
            val name = m.groupValues[1].uppercase()
            val len = m.groupValues[2].toIntOrNull()
            val afterTag = m.range.last + 1
            when {
                name == "EOR" -> {
                    if (current.isNotEmpty()) out.add(current)
                    current = HashMap()
                    pos = afterTag
                }
                len != null -> {
                    // A declared length that runs past the text is cut at its end, so
                    // "<CALL:10>SP1A" at the end of the input stores SP1A. Scanning resumes right
                    // after the value.
                    val end = (afterTag + len).coerceAtMost(adif.length)
                    current[name] = adif.substring(afterTag, end)
                    pos = end
                }
                else -> pos = afterTag // a tag without length
            }
        }
        // Fields after the last <EOR> are not returned, and a field name repeated within one
        // record keeps its last value.
        return out
    }
}
