/*
 * Defines a color gradient as ordered stops and turns a 0..1 level into an opaque ARGB color by
 * linear interpolation between the two neighboring stops. `lut` samples `colorAt` once, at 256
 * evenly spaced levels.
 */
package pl.ixnolix.qsoradar.digital

class WaterfallPalette(
    val id: Int,
    val name: String,
    val stops: List<WaterfallColorStop>,
) {
    /**
     * Stops must begin at 0, end at 1 and strictly increase, so `colorAt` always finds a
     * bracketing pair of nonzero width.
     */
    init {
        require(stops.size >= 2)
        require(stops.first().position == 0f && stops.last().position == 1f)
        require(stops.zipWithNext().all { (a, b) -> a.position < b.position })
    }

    /** 256 gotowych kolorów dla wartości 0..1. */
    val lut: IntArray by lazy { IntArray(256) { colorAt(it / 255f) } }

    fun colorAt(raw: Float): Int {
        val value = raw.coerceIn(0f, 1f)
        // For stops at 0, 0.5 and 1 and a value of 0.7, upper is 2, so t = (0.7 - 0.5) / 0.5 =
        // 0.4.
        val upper = stops.indexOfFirst { value <= it.position }.let { if (it >= 0) it else stops.lastIndex }
        if (upper == 0) return stops.first().argb
        val a = stops[upper - 1]
        val b = stops[upper]
        val t = ((value - a.position) / (b.position - a.position)).coerceIn(0f, 1f)
        val red = channelAt(a, b, t, 16)
        val green = channelAt(a, b, t, 8)
        val blue = channelAt(a, b, t, 0)
        // Alpha is always FF; the alpha of the stops is ignored.
        return (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
    }

    private fun channelAt(a: WaterfallColorStop, b: WaterfallColorStop, t: Float, shift: Int): Int {
        val ca = (a.argb shr shift) and 0xFF
        val cb = (b.argb shr shift) and 0xFF
        // Adding 0.5 rounds to the nearest integer instead of truncating.
        return (ca + (cb - ca) * t + 0.5f).toInt().coerceIn(0, 255)
    }
}
