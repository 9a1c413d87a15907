package pl.ixnolix.qsoradar.digital

/** Pojedynczy punkt palety: pozycja i kolor ARGB. */
data class WaterfallColorStop(val position: Float, val argb: Int)
