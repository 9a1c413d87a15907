/*
 * Maps a frequency in Hz to an amateur band name by scanning a fixed table of inclusive ranges in
 * order; a null frequency, or one outside every range, gives null.
 */
package pl.ixnolix.qsoradar.digital.ft8

/**
 * Band membership from a frequency in Hz: the name of the amateur band
 * whose range contains it, or null.
 */
object HamBand {
    /**
     * Both ends of each range are inclusive and no ranges overlap, so at most one entry matches;
     * for example, 14_074_000 falls only in 20m.
     */
    private val BANDS: List<Pair<String, LongRange>> = listOf(
        "160m" to 1_800_000L..2_000_000L,
        "80m"  to 3_500_000L..4_000_000L,
        "60m"  to 5_250_000L..5_450_000L,
        "40m"  to 7_000_000L..7_300_000L,
        "30m"  to 10_100_000L..10_150_000L,
        "20m"  to 14_000_000L..14_350_000L,
        "17m"  to 18_068_000L..18_168_000L,
        "15m"  to 21_000_000L..21_450_000L,
        "12m"  to 24_890_000L..24_990_000L,
        "10m"  to 28_000_000L..29_700_000L,
        "6m"   to 50_000_000L..54_000_000L,
        "4m"   to 70_000_000L..70_500_000L,
        "2m"   to 144_000_000L..148_000_000L,
    )

    fun of(hz: Long?): String? {
        if (hz == null) return null
        // firstOrNull picks the first range that contains hz, and ?.first returns its band name,
        // or null when no range matches.
        return BANDS.firstOrNull { hz in it.second }?.first
    }
}
