/*
 * Converts Maidenhead locators to the latitude/longitude at the center of their square, measures
 * the distance between two points with the haversine formula, and samples points along the
 * great-circle path between them. The points from center feed distanceKm and greatCircle, and
 * greatCircle calls distanceKm to get the angular separation it interpolates over.
 */
package pl.ixnolix.qsoradar.digital.ft8

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Maidenhead grid-locator math: square centers for 4- or 6-character
 * locators, distance between two points and sampled great-circle points.
 */
object Maidenhead {

    data class LatLon(val lat: Double, val lon: Double)

    private const val EARTH_KM = 6371.0
    /**
     * Two field letters A–R, two digits, then two optional subsquare letters A–X; input is
     * uppercased first, so lowercase subsquares also pass.
     */
    private val GRID = Regex("^[A-R]{2}[0-9]{2}([A-X]{2})?$")

    /** Square center, or null for an unparseable locator ("RR73"). */
    fun center(locator: String): LatLon? {
        val g = locator.trim().uppercase()
        // RR73 fits the pattern shape, so it is rejected by name.
        if (!g.matches(GRID) || g == "RR73") return null
        // Example "JO91": lon = 9*20-180+9*2 = 18, lat = 14*10-90+1 = 51, and the 4-character
        // branch then moves the point to the center at 19.0, 51.5.
        var lon = (g[0] - 'A') * 20.0 - 180.0 + (g[2] - '0') * 2.0
        var lat = (g[1] - 'A') * 10.0 - 90.0 + (g[3] - '0') * 1.0
        if (g.length == 6) {
            // A subsquare spans 2/24° of longitude and 1/24° of latitude; adding half of each
            // places the point at its center.
            lon += (g[4] - 'A') * (2.0 / 24) + (1.0 / 24)
            lat += (g[5] - 'A') * (1.0 / 24) + (0.5 / 24)
        } else {
            // Half of the 2°×1° square, so the point sits at the square's center.
            lon += 1.0
            lat += 0.5
        }
        return LatLon(lat, lon)
    }

    fun distanceKm(a: LatLon, b: LatLon): Double {
        val p1 = Math.toRadians(a.lat)
        val p2 = Math.toRadians(b.lat)
        val dp = p2 - p1
        val dl = Math.toRadians(b.lon - a.lon)
        val h = sin(dp / 2) * sin(dp / 2) +
            cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // Clamping stops rounding from pushing h just outside 0..1, where sqrt or asin would
        // return NaN.
        return 2 * EARTH_KM * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Interpolated great-circle points from [a] to [b]. */
    fun greatCircle(a: LatLon, b: LatLon, steps: Int = 48): List<LatLon> {
        val p1 = Math.toRadians(a.lat); val l1 = Math.toRadians(a.lon)
        val p2 = Math.toRadians(b.lat); val l2 = Math.toRadians(b.lon)
        // Dividing by the radius gives the angular distance in radians.
        val d = distanceKm(a, b) / EARTH_KM
        // Coincident points would make sin(d) zero in the divisions below, so the two endpoints
        // are returned unchanged.
        if (d < 1e-9) return listOf(a, b)
        return (0..steps).map { i ->
            val f = i.toDouble() / steps
            // These are spherical interpolation weights: f=0 gives x1=1, x2=0 (point a), and f=1
            // gives point b; the default of 48 steps yields 49 points.
            val x1 = sin((1 - f) * d) / sin(d)
            val x2 = sin(f * d) / sin(d)
            // A weighted sum of the two unit vectors, turned back into degrees with atan2.
            val x = x1 * cos(p1) * cos(l1) + x2 * cos(p2) * cos(l2)
            val y = x1 * cos(p1) * sin(l1) + x2 * cos(p2) * sin(l2)
            val z = x1 * sin(p1) + x2 * sin(p2)
            LatLon(
                Math.toDegrees(atan2(z, sqrt(x * x + y * y))),
                Math.toDegrees(atan2(y, x)),
            )
        }
    }
}
