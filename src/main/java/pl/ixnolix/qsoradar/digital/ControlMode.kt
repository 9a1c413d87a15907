/*
 * Maps a controller's numeric mode and data pair to named modes; `of` returns null when no entry
 * has that exact pair.
 */
package pl.ixnolix.qsoradar.digital

/**
 * Tryby pracy sterownika jako pary (mode, data).
 */
enum class ControlMode(val code: Int, val data: Int = 0, val label: String = "") {
    LSB(1, 0), USB(2, 0), AM(5, 0),
    CW(3, 0, "CW-U"),
    CWR(7, 0, "CW-L"),
    NFM(4, 0, "FM"),
    /**
     * LDIG and UDIG share the LSB and USB mode codes and differ only by data 1.
     */
    LDIG(1, 1, "DATA-L"),
    UDIG(2, 1, "DATA-U"),
    ;

    val displayName: String get() = if (label.isEmpty()) name else label

    companion object {
        fun of(code: Int, data: Int): ControlMode? =
            values().firstOrNull { it.code == code && it.data == data }
    }
}
