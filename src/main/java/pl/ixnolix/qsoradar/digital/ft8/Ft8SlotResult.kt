package pl.ixnolix.qsoradar.digital.ft8

/** Result of decoding one slot. */
data class Ft8SlotResult(
    val slotStartMs: Long,
    val decodes: List<Ft8Decode>,
    val decodeMs: Long,        // time spent decoding this slot
    val audioCoverage: Float,  // 0..1, fraction of the slot covered by audio samples
)
