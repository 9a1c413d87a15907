/*
 * Holds an immutable snapshot of rig readings: unknown values stay null, and a default instance
 * means disconnected and not transmitting.
 */
package pl.ixnolix.qsoradar.digital.rig

import pl.ixnolix.qsoradar.digital.ControlMode

data class RigState(
    val connected: Boolean = false,
    val frequencyHz: Long? = null,
    val mode: ControlMode? = null,
    val transmitting: Boolean = false,
    val alc: Float? = null,
    val powerW: Float? = null,
    val swr: Float? = null,
    val alcAtKey: Float? = null,
    val error: String? = null,
)
