/*
 * Translates between the app's control modes and the mode names rigctld uses, with the reverse
 * direction ignoring case and surrounding whitespace and folding narrow variants together.
 */
package pl.ixnolix.qsoradar.rig

import pl.ixnolix.qsoradar.digital.ControlMode

/** The mode mapping Hamlib/rigctld deals in ↔ [ControlMode]. */
object HamlibModes {
    /**
     * With no else branch, this when must cover every ControlMode; NFM is sent as plain FM, which
     * toControl maps back to NFM.
     */
    fun toHamlib(mode: ControlMode): String = when (mode) {
        ControlMode.LSB -> "LSB"
        ControlMode.USB -> "USB"
        ControlMode.AM -> "AM"
        ControlMode.CW -> "CW"
        ControlMode.CWR -> "CWR"
        ControlMode.NFM -> "FM"
        ControlMode.LDIG -> "PKTLSB"
        ControlMode.UDIG -> "PKTUSB"
    }

    /** Hamlib mode -> control mode (null when there's no sensible equivalent). */
    fun toControl(hamlib: String): ControlMode? = when (hamlib.trim().uppercase()) {
        "LSB" -> ControlMode.LSB
        "USB" -> ControlMode.USB
        "AM", "AMN", "AMS" -> ControlMode.AM
        "CW" -> ControlMode.CW
        "CWR" -> ControlMode.CWR
        "FM", "FMN" -> ControlMode.NFM
        "PKTLSB" -> ControlMode.LDIG
        "PKTUSB" -> ControlMode.UDIG
        else -> null
    }
}
