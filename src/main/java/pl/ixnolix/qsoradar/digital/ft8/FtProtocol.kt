/*
 * Holds per-protocol timing and band tables. The transmitter reads current on every loop and slot,
 * so switching it takes effect at the next slot decision, and a slot whose protocol changed during
 * the wait is skipped.
 */
package pl.ixnolix.qsoradar.digital.ft8

/**
 * Selects which protocol the FT8 pipeline (RX/TX/UI) is working with: FT8 (15 s cycle)
 * or FT4 (7.5 s cycle). The components read [current] rather than carrying duplicate fields.
 */
enum class FtProtocol(
    val label: String,
    val slotMs: Long,                  // length of one even/odd cycle
    val decodeAtMs: Long,              // when to decode within the cycle
    val latestStartMs: Long,           // latest moment a transmission may still be keyed
    val bands: List<Pair<String, Long>>   // (band label, base/dial frequency in Hz)
) {
    FT8("FT8", slotMs = 15_000, decodeAtMs = 14_600, latestStartMs = 2_000, bands = listOf(
        "160m" to 1_840_000L,
        "80m" to 3_573_000L, "60m" to 5_357_000L, "40m" to 7_074_000L, "30m" to 10_136_000L,
        "20m" to 14_074_000L, "17m" to 18_100_000L, "15m" to 21_074_000L,
        "12m" to 24_915_000L, "10m" to 28_074_000L, "6m" to 50_313_000L
    )),
    FT4("FT4", slotMs = 7_500, decodeAtMs = 6_500, latestStartMs = 1_000, bands = listOf(
        "80m" to 3_575_000L, "40m" to 7_047_500L, "30m" to 10_140_000L,
        "20m" to 14_080_000L, "17m" to 18_104_000L, "15m" to 21_140_000L,
        "12m" to 24_919_000L, "10m" to 28_180_000L, "6m" to 50_318_000L
    ));

    /**
     * Slot length in 12 kHz samples: 180000 for FT8 and 90000 for FT4.
     */
    val slotSamples: Int get() = (slotMs * 12000 / 1000).toInt()

    /**
     * Volatile, so a change made on one thread is seen by the transmit thread.
     */
    companion object { @Volatile var current: FtProtocol = FT8 }
}
