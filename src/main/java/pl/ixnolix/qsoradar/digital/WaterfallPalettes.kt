/*
 * Holds the built-in waterfall palettes, a lookup by id, and a matching spectrum trace style for
 * each palette. Most palettes are built by `even`, which spaces colors at equal steps. Mobile has
 * a fixed trace style. Every other palette gets a style sampled from its own upper range, with a
 * line color lifted toward white by `blend`.
 */
package pl.ixnolix.qsoradar.digital

/**
 * Wbudowane palety wodospadu oraz styl śladu widma dobrany do palety.
 */
object WaterfallPalettes {
    /**
     * Equals the id of BlueSdr, the palette `byId` also falls back to.
     */
    const val DEFAULT_ID = 12
    const val SCOPE_BACKGROUND = 0xFF2B2F33.toInt()
    const val SCOPE_GRID = 0x1AFFFFFF
    const val MARKER = 0xFFE73037.toInt()

    val BlueSdr: WaterfallPalette = WaterfallPalette(
        id = 12,
        name = "Blue SDR",
        stops = listOf(
            0.00f to 0xFF000510, 0.12f to 0xFF00112D, 0.27f to 0xFF002C73,
            0.42f to 0xFF0057D8, 0.56f to 0xFF00AEEF, 0.67f to 0xFF00EFF2,
            0.76f to 0xFF20F276, 0.85f to 0xFFC7F000, 0.92f to 0xFFFFD21A,
            0.97f to 0xFFFF5A24, 1.00f to 0xFFFFF7D6,
        ).map { (p, c) -> WaterfallColorStop(p, c.toInt()) },
    )

    /** Paleta `Mobile` (id 13); ma własny styl śladu widma. */
    val Mobile: WaterfallPalette = WaterfallPalette(
        id = 13,
        name = "Mobile",
        stops = listOf(
            0.00f to 0xFF1530B4, 0.30f to 0xFF1C3FCF, 0.48f to 0xFF2A62E6,
            0.60f to 0xFF3F9CEE, 0.70f to 0xFF52D3E6, 0.80f to 0xFF6FE86C,
            0.90f to 0xFFC9F03C, 1.00f to 0xFFFFFFA8,
        ).map { (p, c) -> WaterfallColorStop(p, c.toInt()) },
    )

    /**
     * Spaces stops evenly: five colors get positions 0, 0.25, 0.5, 0.75 and 1. Fewer than two
     * colors fail the checks in the WaterfallPalette constructor.
     */
    private fun even(id: Int, name: String, vararg colors: Long): WaterfallPalette =
        WaterfallPalette(
            id = id,
            name = name,
            stops = colors.mapIndexed { index, color ->
                WaterfallColorStop(index.toFloat() / (colors.size - 1), color.toInt())
            },
        )

    /**
     * Ids are not sequential; `byId` scans this list in order and takes the first match.
     */
    val all: List<WaterfallPalette> = listOf(
        BlueSdr,
        Mobile,
        even(9, "Klasyczna", 0xFF001022, 0xFF005DFF, 0xFF00DFFF, 0xFFFFFF00, 0xFFFFFFFF),
        even(10, "Morska", 0xFF001827, 0xFF00A7C4, 0xFF00FF8A, 0xFFFFFFFF),
        even(11, "Ogień", 0xFF260000, 0xFFFF2700, 0xFFFFFF00, 0xFFFFFFFF),
        even(3, "Szara", 0xFF000000, 0xFF808080, 0xFFFFFFFF),
        even(4, "Bursztyn", 0xFF000000, 0xFFFF5700, 0xFFFFFF40),
        even(5, "Fiolet", 0xFF150029, 0xFFB300FF, 0xFFFF9EFF),
    )

    /**
     * An unknown id returns BlueSdr instead of failing.
     */
    fun byId(id: Int): WaterfallPalette = all.firstOrNull { it.id == id } ?: BlueSdr

    /**
     * Palettes are compared by id, so any palette carrying id 13 gets the fixed Mobile style. All
     * other fill colors come from levels 1, 0.82, 0.62 and 0.42.
     */
    fun traceStyle(palette: WaterfallPalette): ScopeTraceStyle {
        if (palette.id == Mobile.id) {
            return ScopeTraceStyle(
                background = SCOPE_BACKGROUND,
                grid = SCOPE_GRID,
                fillTopToBottom = intArrayOf(0xFFB6F25A.toInt(), 0xFF63D96B.toInt(), 0xFF3AA6E0.toInt(), 0xFF2448D8.toInt()),
                line = 0xFFD9FF9E.toInt(),
            )
        }
        // Wypełnienie i linia z barw wybranej palety; linia rozjaśniona w stronę bieli.
        return ScopeTraceStyle(
            background = SCOPE_BACKGROUND,
            grid = SCOPE_GRID,
            fillTopToBottom = intArrayOf(
                palette.colorAt(1f), palette.colorAt(0.82f),
                palette.colorAt(0.62f), palette.colorAt(0.42f),
            ),
            line = blend(palette.colorAt(0.92f), 0xFFFFFFFF.toInt(), 0.45f),
        )
    }

    /**
     * Mixes two colors channel by channel, moving t of the way toward b, and forces full alpha.
     * With t 0.45, a channel at 100 blended toward 255 gives 100 + 155 * 0.45 = 169.75, which
     * becomes 169.
     */
    private fun blend(a: Int, b: Int, t: Float): Int =
        0xFF shl 24 or
            (blendChannel(a, b, t, 16) shl 16) or
            (blendChannel(a, b, t, 8) shl 8) or
            blendChannel(a, b, t, 0)

    private fun blendChannel(a: Int, b: Int, t: Float, shift: Int): Int {
        val ca = (a shr shift) and 0xFF
        val cb = (b shr shift) and 0xFF
        // Truncates rather than rounds, unlike `channelAt` in WaterfallPalette.
        return (ca + (cb - ca) * t).toInt()
    }

}
