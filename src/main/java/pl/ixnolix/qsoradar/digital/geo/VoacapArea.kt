/*
 * Turns one transmitter and one band, hour, month and SSN into the text of a VOACAP point-to-area
 * run, then reads the area output back into a square lat/lon Grid of FT8 SNR and reliability. A
 * Request feeds input(), the output text feeds parse(), and the resulting Grid can answer snrAt
 * queries or round-trip through encodeGrid and decodeGrid. All three share one cell layout: index
 * j*size+i, with j the latitude row and i the longitude column, both counted from the south-west
 * corner.
 */
package pl.ixnolix.qsoradar.digital.geo

import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.abs

/**
 * VOACAP Area mode (point-to-area).
 *
 * A single TX and a lat/lon grid (-180..180 lon, -90..90 lat) for one
 * band/hour/month/SSN. We parse the SNR and REL columns of the output into a
 * lat/lon grid so the app can bilinearly interpolate it.
 */
object VoacapArea {

    /** Subtracted from the VOACAP SNR to get the FT8 SNR. */
    const val FT8_BANDWIDTH_DB = 34.0

    /** Required SNR written to the System line of the input. */
    const val FT8_REQUIRED_SNR = 13

    /**
     * With the default gridSize of 121, columns step 3° of longitude (360/120) and rows step 1.5°
     * of latitude (180/120).
     */
    data class Request(
        val lat: Double,
        val lon: Double,
        val label: String,
        val freqMhz: Double,
        val month: Int,
        val hourUtc: Int,
        val ssn: Int,
        val powerW: Double = 100.0,
        val gridSize: Int = 121,
        val noise: Int = 145
    )

    /** A decoded area: FT8 SNR + reliability, on a lat/lon grid. */
    class Grid(
        val size: Int,
        val ft8Snr: FloatArray,      // [gj*size+gi], lat = -90 + gj*180/(size-1)
        val reliability: FloatArray
    ) {
        /**
         * Column 0 maps to -180 and column size-1 to 180, so with size 121 column 60 is 0°.
         */
        fun lonOf(i: Int): Double = -180.0 + i * 360.0 / (size - 1)
        fun latOf(j: Int): Double = -90.0 + j * 180.0 / (size - 1)

        /** Bilinear FT8 SNR (dB) at an arbitrary lat/lon, clamped to the grid. */
        fun snrAt(lat: Double, lon: Double): Float {
            // Lat/lon outside the grid are clamped to its edge, so they take the edge value
            // instead of extrapolating.
            val fi = ((lon + 180.0) / 360.0 * (size - 1)).coerceIn(0.0, size - 1.0)
            val fj = ((lat + 90.0) / 180.0 * (size - 1)).coerceIn(0.0, size - 1.0)
            // Capping at size-2 keeps i0+1 and j0+1 in range. For example, with size 121 and lon
            // 180, fi is 120, so i0 is 119 and tx is 1, giving the last column exactly.
            val i0 = minOf(fi.toInt(), size - 2)
            val j0 = minOf(fj.toInt(), size - 2)
            val tx = (fi - i0).toFloat()
            val tz = (fj - j0).toFloat()
            // The four weights sum to 1, so on a grid node the result is that node's value.
            return nodeSnr(i0, j0) * (1 - tx) * (1 - tz) + nodeSnr(i0 + 1, j0) * tx * (1 - tz) +
                    nodeSnr(i0, j0 + 1) * (1 - tx) * tz + nodeSnr(i0 + 1, j0 + 1) * tx * tz
        }

        private fun nodeSnr(i: Int, j: Int): Float = ft8Snr[j * size + i]
    }

    /**
     * Builds the VOACAP input for a point-to-area run, lines joined with CRLF.
     */
    fun input(r: Request): String {
        fun f(fmt: String, vararg a: Any?): String = String.format(Locale.ROOT, fmt, *a)
        // The absolute value gets a hemisphere letter, so -33.5 becomes "33.50S".
        val latI = f("%.2f%s", abs(r.lat), if (r.lat >= 0) "N" else "S")
        val lonI = f("%.2f%s", abs(r.lon), if (r.lon >= 0) "E" else "W")
        // A multiple of 24 is written as hour 24, so 0 and 24 both give 24, and 25 gives 1.
        val hr = if (r.hourUtc % 24 == 0) 24 else r.hourUtc % 24

        val lines = listOf(
            "Model    :VOACAP",
            "Colors   :Black    :Blue     :Ignore   :Ignore   :Red      :Black with shading",
            "Cities   :Receive.cty",
            "Nparms   :    4",
            "Parameter:MUF      0",
            "Parameter:DBU      0",
            "Parameter:SNRxx    0",
            "Parameter:REL      0",
            f("Transmit :%10s%10s%-18sShort", latI, lonI, "   " + r.label.take(14)),
            f("Area     :%10.1f%10.1f%10.1f%10.1f", -180.0, 180.0, -90.0, 90.0),
            f("Gridsize :  %3d    1", r.gridSize),
            "Method   :   30",
            "Coeffs   :CCIR",
            f("Months   :%7.2f", r.month.toDouble()),
            f("Ssns     :%7d", r.ssn),
            f("Hours    :%7d", hr),
            f("Freqs    :%7.3f", r.freqMhz),
            f("System   :%5d%10.3f%5d%5d%10.3f%10.3f", r.noise, 0.1, 90, FT8_REQUIRED_SNR, 3.0, 0.1),
            f("Fprob    :%5.2f%5.2f%5.2f%5.2f", 1.0, 1.0, 1.0, 0.0),
            f("Rec Ants :[%-21s] gain=%6.1f%6.1f", "default\\isotrope", 0.0, 0.0),
            f("Tx Ants  :[%-21s]%7.3f%6.1f%10.4f", "default\\isotrope", 0.0, 0.0, r.powerW / 1000.0)
        )
        // Every line gets CRLF, including the last one.
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    /**
     * Parses VOACAP area output into a [Grid]. The grid size is the 3-char int at
     * the start of the third line. Data lines follow: grid indices are 3-char ints
     * at cols 0 and 3; SNR is a 6-wide float at col 86; reliability is a 6-wide
     * float at col 98. Lines that don't parse are skipped.
     */
    fun parse(text: String): Grid? {
        val lines = text.lineSequence().toList()
        // The return inside let exits parse itself with null when the third line is shorter than 3
        // characters.
        val gridSize = lines.getOrNull(2)?.let { ln ->
            if (ln.length < 3) return null
            ln.substring(0, 3).trim().toIntOrNull()
        } ?: return null
        // This is the same 2..400 size range that decodeGrid accepts.
        if (gridSize < 2 || gridSize > 400) return null

        // Cells with no data line keep -99 dB SNR and 0 reliability.
        val snr = FloatArray(gridSize * gridSize) { -99f }
        val rel = FloatArray(gridSize * gridSize)
        var count = 0
        for (ln in lines.drop(3)) {
            // Length 104 makes both the SNR and REL substrings fit in the line.
            if (ln.length < 104) continue
            val gi = ln.substring(0, 3).trim().toIntOrNull() ?: continue
            val gj = ln.substring(3, 6).trim().toIntOrNull() ?: continue
            // Output indices are 1-based; idx below shifts them to 0-based.
            if (gi !in 1..gridSize || gj !in 1..gridSize) continue
            val snr3k = ln.substring(86, 92).trim().toFloatOrNull() ?: continue
            // A bad REL field becomes 0, while a bad SNR field above skips the whole line.
            val relVal = ln.substring(98, 104).trim().toFloatOrNull() ?: 0f
            val idx = (gj - 1) * gridSize + (gi - 1)
            // For example, a VOACAP SNR of 40 dB becomes an FT8 SNR of 6 dB.
            snr[idx] = (snr3k - FT8_BANDWIDTH_DB).toFloat()
            rel[idx] = relVal
            count++
        }
        if (count == 0) return null
        return Grid(gridSize, snr, rel)
    }

    // ---- serialization ----------------------------------------------------------
    // [size int16 BE][size² SNR int16 BE ×10 dB][size² REL uint8 ×100]

    fun encodeGrid(g: Grid): ByteArray {
        val n = g.size * g.size
        val b = ByteArrayOutputStream(2 + n * 3)
        // The size is written high byte first.
        b.write(g.size shr 8); b.write(g.size and 0xFF)
        for (k in 0 until n) {
            // SNR is stored in tenths of a dB, so -12.34 becomes -123; the clamp keeps it within
            // int16.
            val v = Math.round(g.ft8Snr[k] * 10f).coerceIn(-32768, 32767)
            b.write((v shr 8) and 0xFF); b.write(v and 0xFF)
        }
        // Reliability is stored as whole percent in one byte, clamped to 0..100.
        for (k in 0 until n) b.write(Math.round(g.reliability[k] * 100f).coerceIn(0, 100))
        return b.toByteArray()
    }

    fun decodeGrid(b: ByteArray, offset: Int = 0): Grid? {
        if (b.size < offset + 2) return null
        val size = ((b[offset].toInt() and 0xFF) shl 8) or (b[offset + 1].toInt() and 0xFF)
        val n = size * size
        // The length check covers 2 size bytes plus 3 bytes per cell, before any cell is read.
        if (size !in 2..400 || b.size < offset + 2 + n * 3) return null
        var p = offset + 2
        val snr = FloatArray(n)
        for (k in 0 until n) {
            // toShort sign-extends, so the bytes FF 85 read back as -123, which is -12.3 dB.
            val v = ((b[p].toInt() shl 8) or (b[p + 1].toInt() and 0xFF)).toShort().toInt()
            p += 2; snr[k] = v / 10f
        }
        val rel = FloatArray(n)
        for (k in 0 until n) rel[k] = (b[p++].toInt() and 0xFF) / 100f
        return Grid(size, snr, rel)
    }
}
