/*
 * Declares rig control in which mode and frequency commands are suspending calls and the rig's
 * condition is observed through a state flow.
 */
package pl.ixnolix.qsoradar.digital.rig

import kotlinx.coroutines.flow.StateFlow
import pl.ixnolix.qsoradar.digital.ControlMode

/** Rig control link: mode/frequency control and rig state. */
interface RigControl {
    val state: StateFlow<RigState>

    /** Set the rig's mode. */
    suspend fun setMode(mode: ControlMode)

    /** Tune the rig to [hz]. */
    suspend fun setFrequency(hz: Long)
}
