package pl.ixnolix.qsoradar.rig

import java.io.IOException

/** A rigctld `RPRT <n>` error response for a command. */
class RigctldException(val code: Int, command: String) :
    IOException("rigctld: $command -> RPRT $code")
