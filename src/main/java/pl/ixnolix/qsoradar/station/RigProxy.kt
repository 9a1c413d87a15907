/*
 * Acts as one fixed rig controller that forwards commands to whichever radio is passed to use and
 * republishes that radio's state. State is copied into a private state flow by one collecting
 * coroutine at a time, launched in the given scope. Commands read the volatile current reference
 * and throw IOException when no radio is set.
 */
package pl.ixnolix.qsoradar.station

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import pl.ixnolix.qsoradar.digital.ControlMode
import pl.ixnolix.qsoradar.digital.rig.RigControl
import pl.ixnolix.qsoradar.digital.rig.RigState
import java.io.IOException

/**
 * A [RigControl] that delegates to whichever radio is currently active.
 *
 * Callers can be built against this stable proxy and the real radio is wired
 * in via [use]. Commands sent before any radio is connected throw.
 */
class RigProxy(private val scope: CoroutineScope) : RigControl {

    @Volatile
    var current: RigControl? = null
        private set
    private var follow: Job? = null

    private val flow = MutableStateFlow(RigState())
    override val state: StateFlow<RigState> = flow

    /**
     * Wire the active radio and mirror its state. Passing null (nothing
     * connected) idles on a blank [RigState].
     */
    @Synchronized
    fun use(rig: RigControl?) {
        // Cancel the previous mirror first so a replaced radio's late updates cannot overwrite the
        // new radio's state.
        follow?.cancel()
        current = rig
        if (rig == null) {
            flow.value = RigState()
            return
        }
        follow = scope.launch { rig.state.collect { flow.value = it } }
    }

    override suspend fun setMode(mode: ControlMode) {
        (current ?: throw IOException("no radio connected")).setMode(mode)
    }

    override suspend fun setFrequency(hz: Long) {
        (current ?: throw IOException("no radio connected")).setFrequency(hz)
    }
}
