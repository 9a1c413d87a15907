/*
 * Declares one push-to-talk switch that takes the wanted key state.
 */
package pl.ixnolix.qsoradar.digital.rig

/** Keys transmit on the radio. */
interface PttControl {
    fun setPtt(on: Boolean): Boolean
}
