/*
 * Fetches three space-weather indicators over HTTP and reduces each JSON response to a single
 * value. fetch calls the injectable getter for Kp, SFI and SSN in turn. Each call is wrapped in
 * fetchPart, so a failure only records a message and leaves that field null. rows turns every
 * response into a list of key-to-value maps, from which latestKp, latestSfi and predictedSsn pick
 * their values using field and num. stormLevel maps a Kp value onto a 0–5 scale and is independent
 * of fetching.
 */
package pl.ixnolix.qsoradar.digital.geo

import java.net.HttpURLConnection
import java.net.URI
import pl.ixnolix.qsoradar.digital.AppVersion

/**
 * Aktualne wskaźniki propagacji z NOAA SWPC (JSON, bez klucza):
 *  • SFI  – Solar Flux 10.7 cm (z ostatniego pomiaru),
 *  • Kp   – aktualny indeks geomagnetyczny,
 *  • SSN  – PRZEWIDYWANA liczba plam słonecznych dla bieżącego miesiąca.
 *
 * Każdy wskaźnik pobierany jest osobno; przy błędzie zwracamy [Data]
 * z opisem w [error], zamiast wyjątku.
 */
object SpaceWeather {

    const val SFI_URL =
        "https://services.swpc.noaa.gov/json/f107_cm_flux.json"
    const val KP_URL =
        "https://services.swpc.noaa.gov/products/noaa-planetary-k-index.json"
    const val SSN_URL =
        "https://services.swpc.noaa.gov/json/solar-cycle/predicted-solar-cycle.json"

    data class Data(
        val sfi: Double? = null,
        val sfiTime: String? = null,
        val kp: Double? = null,
        val kpTime: String? = null,
        /** Przewidywana liczba plam słonecznych SSN. */
        val ssn: Double? = null,
        /** Miesiąc ("yyyy-MM") dla którego ssn jest przewidywane. */
        val ssnMonth: String? = null,
        val fetchedAtMs: Long = 0L,
        /** Przyczyna (sieć / format), gdy pobranie się nie udało. */
        val error: String? = null,
    )

    /** Pobiera wszystkie wskaźniki; jeśli coś padnie — wypełnia [error]. */
    fun fetch(
        nowMs: Long = System.currentTimeMillis(),
        get: (String) -> String = ::httpGet,
    ): Data {
        /**
         * Shared by every fetchPart call: each failure appends "name: message", and a non-empty
         * list is joined with "; " into Data.error.
         */
        val errors = ArrayList<String>()
        val kpPart = fetchPart(errors, "Kp") { latestKp(get(KP_URL)) }
        val sfiPart = fetchPart(errors, "SFI") { latestSfi(get(SFI_URL)) }
        val now = java.time.Instant.ofEpochMilli(nowMs)
        /**
         * Requested month in UTC as "yyyy-MM", e.g. 1 March 2024 00:30 UTC gives "2024-03"; it
         * must match the first seven characters of SSN time tags.
         */
        val month = "%04d-%02d".format(
            now.atZone(java.time.ZoneOffset.UTC).year,
            now.atZone(java.time.ZoneOffset.UTC).monthValue,
        )
        /**
         * ssnMonth is filled with this requested month whenever a value comes back, even if
         * predictedSsn fell back to a nearby month.
         */
        val ssnVal = fetchPart(errors, "SSN") { predictedSsn(get(SSN_URL), month) }
        return Data(
            sfi = sfiPart?.second,
            sfiTime = sfiPart?.first,
            kp = kpPart?.second,
            kpTime = kpPart?.first,
            ssn = ssnVal,
            ssnMonth = if (ssnVal != null) month else null,
            fetchedAtMs = nowMs,
            error = errors.takeIf { it.isNotEmpty() }?.joinToString("; "),
        )
    }

    /** Wiersze tablicy JSON ([nagłówek, ...wiersze] albo lista obiektów). */
    fun rows(json: String): List<Map<String, Any?>> {
        // A top-level value that is not an array yields no rows rather than an exception.
        val list = Json.parse(json) as? List<*> ?: return emptyList()
        if (list.isEmpty()) return emptyList()
        val first = list[0]
        // Header-row form: [["time_tag","Kp"],["2024-01-01","3.33"]] becomes
        // [{time_tag=2024-01-01, Kp=3.33}]. Short rows map missing columns to null, and non-list
        // rows are dropped.
        if (first is List<*>) {
            val header = first.map { it.toString() }
            return list.drop(1)
                .filterIsInstance<List<*>>()
                .map { r -> header.indices.associate { header[it] to r.getOrNull(it) } }
        }
        // Object-list form: elements that are not maps are skipped.
        return list.filterIsInstance<Map<String, Any?>>()
    }

    /**
     * Numbers and trimmed numeric strings convert; anything else gives null, which makes callers
     * skip the row.
     */
    private fun num(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    /** Wartość pierwszego klucza z [names], który występuje w wierszu (bez rozróżniania wielkości liter). */
    private fun field(row: Map<String, Any?>, vararg names: String): Any? {
        for (n in names) {
            // Keys are matched case-insensitively, and the order of names sets the priority when
            // several keys are present.
            val entry = row.entries.firstOrNull { it.key.equals(n, true) }
            if (entry != null) return entry.value
        }
        return null
    }

    /** Najnowszy (wg znacznika czasu) odczyt Kp. */
    fun latestKp(json: String): Pair<String, Double>? {
        val rows = rows(json)
        // Rows without a time or a numeric Kp are skipped. Time tags are compared as strings, so
        // the maximum is the newest only for fixed-width tags. Empty input gives null.
        return rows
            .mapNotNull { row ->
                val t = field(row, "time_tag", "time-tag", "timestamp")?.toString() ?: return@mapNotNull null
                val kp = num(field(row, "kp", "Kp", "estimated_kp", "kp_index")) ?: return@mapNotNull null
                t to kp
            }
            .maxByOrNull { it.first }
    }

    fun latestSfi(json: String): Pair<String, Double>? {
        val rows = rows(json)
        return rows
            .mapNotNull { row ->
                val t = field(row, "time_tag", "time-tag", "timestamp", "TimeStamp")?.toString() ?: return@mapNotNull null
                val f = num(field(row, "flux", "Flux", "f10.7", "observed_flux")) ?: return@mapNotNull null
                // Non-positive flux readings are discarded.
                if (f <= 0) null else t to f
            }
            .maxByOrNull { it.first }
    }

    /**
     * SSN — pole `predicted_ssn` dla zadanego miesiąca. Jeśli tego miesiąca
     * nie ma w tabeli, brany jest najbliższy dostępny.
     */
    fun predictedSsn(json: String, month: String): Double? {
        val rows = rows(json)
        val all = rows.mapNotNull { row ->
            val tag = (field(row, "time-tag", "time_tag")?.toString()) ?: return@mapNotNull null
            // Only year and month are kept, so "2024-03-15" becomes "2024-03".
            val ym = tag.take(7)  // "yyyy-MM"
            val ssn = num(field(row, "predicted_ssn")) ?: return@mapNotNull null
            if (ssn < 0) null else ym to ssn
        }
        // Preferuj dokładnie ten miesiąc; jeśli wypada poza zakres, weź miesiąc najbliższy.
        val exact = all.firstOrNull { it.first == month }?.second
        if (exact != null) return exact
        // Distance is measured in months: "2024-03" is 2024*12+3 = 24291 and "2023-12" is 24288, a
        // distance of 3. On ties, the first row wins.
        return all.minByOrNull { kotlin.math.abs(monthIndex(it.first) - monthIndex(month)) }?.second
    }

    private fun monthIndex(m: String): Int =
        runCatching { m.take(4).toInt() * 12 + m.substring(5, 7).toInt() }.getOrDefault(0)

    /** Klasa burzy geomagnetycznej wg Kp (0 = spokój … 5 = silna burza). */
    fun stormLevel(kp: Double): Int = when {
        // Thresholds are checked from highest to lowest, so 6.7 gives 2 and 4.99 gives 0.
        kp >= 9.0 -> 5
        kp >= 8.0 -> 4
        kp >= 7.0 -> 3
        kp >= 6.0 -> 2
        kp >= 5.0 -> 1
        else -> 0
    }

    private fun httpGet(url: String): String {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.setRequestProperty("User-Agent", "N0CALL-QSO-Radar/${AppVersion.NAME}")
            // Any status other than 200 throws, and fetchPart turns it into an entry such as "Kp:
            // HTTP 503".
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    /**
     * Catches every Throwable, including parse errors, so fetch returns a Data instead of
     * throwing.
     */
    private inline fun <T> fetchPart(errors: ArrayList<String>, name: String, f: () -> T): T? = try {
        f()
    } catch (e: Throwable) {
        errors.add("$name: ${e.message ?: e.javaClass.simpleName}")
        null
    }
}
