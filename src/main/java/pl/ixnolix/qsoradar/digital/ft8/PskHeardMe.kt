/*
 * Holds one PSK Reporter spot of our own signal, as PskLive parses it from the broker.
 */
package pl.ixnolix.qsoradar.digital.ft8

/** Who heard us, as PSK Reporter reports it. */
object PskHeardMe {
    /** Receiver call [rc] and locator [rl], SNR in dB, frequency in Hz and time [ts] (Unix seconds). */
    data class Report(
        val rc: String,
        val rl: String?,
        val snr: Int?,
        val freqHz: Long?,
        val ts: Long?,
    )
}
