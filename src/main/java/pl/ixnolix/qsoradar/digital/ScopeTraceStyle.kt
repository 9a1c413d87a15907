/*
 * Holds the colors for the spectrum trace, with fill colors ordered top to bottom.
 */
package pl.ixnolix.qsoradar.digital

class ScopeTraceStyle(
    val background: Int,
    val grid: Int,
    val fillTopToBottom: IntArray,
    val line: Int,
)
