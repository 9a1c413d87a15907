/*
 * Runs an interactive console probe against a rigctld server. main starts a RigctldClient on a
 * background coroutine scope. A daemon thread polls the client's state every 300 ms and prints it
 * through describe whenever it changes. Meanwhile the main thread reads commands from standard
 * input and forwards them to the client. Shutdown stops the printer thread, then the client, then
 * the scope.
 */
package pl.ixnolix.qsoradar.rig

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import pl.ixnolix.qsoradar.digital.ControlMode
import pl.ixnolix.qsoradar.digital.rig.RigState

/**
 * Manual test for the rigctld client: reads the radio's live state and shows
 * every change while you twiddle the dial/buttons. Optional commands:
 *
 *   f 21074000      — set frequency (Hz)
 *   m USB|LSB|CW    — set mode
 *   ptt             — TX for 3 s, prints raw meter levels (dummy load only!), then RX
 *   l <LEVEL>       — read one level
 *   q|quit|exit     — quit
 *
 * Arguments:  [host] [port]   (defaults 127.0.0.1 4532)
 */
fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.1" }
    // A non-numeric port argument throws here, before the client starts.
    val port = args.getOrElse(1) { "4532" }.toInt()
    val client = RigctldClient(host, port)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    client.start(scope)
    println("N0CALL QSO Radar - rig probe, rigctld $host:$port")
    println("Commands:  f <Hz>   m <USB|LSB|DATA-U|DATA-L|CW|AM|FM>   ptt (TX for 3 s, dummy load!)   l <LEVEL>   q")

    // Print state changes as they are seen.
    var last: RigState? = null
    // Changes are detected by equality, so a new RigState equal to the previous one prints
    // nothing.
    val printer = Thread({
        while (true) {
            val s = client.state.value
            if (s != last) {
                println(describe(s))
                last = s
            }
            // Interruption during the sleep is the only way out of this loop, and it comes from
            // printer.interrupt() after the command loop ends.
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                break
            }
        }
    }, "probe-printer").apply { isDaemon = true; start() }

    while (true) {
        // End of input (null) ends the loop just like q.
        val line = (readLine() ?: break).trim()
        if (line.isEmpty()) continue
        val p = line.split(Regex("\\s+"))
        // A missing argument, a bad number or an unknown mode throws, is printed by the catch
        // below, and leaves the loop running.
        try {
            when (p[0].lowercase()) {
                "q", "quit", "exit" -> break
                "f" -> runBlocking { client.setFrequency(p[1].toLong()) }
                "m" -> {
                    // Matches the enum name or the display name, ignoring case, so "usb" selects
                    // the same mode as "USB".
                    val mode = ControlMode.values()
                        .firstOrNull { it.name.equals(p[1], true) || it.displayName.equals(p[1], true) }
                        ?: error("unknown mode ${p[1]}")
                    runBlocking { client.setMode(mode) }
                }
                "ptt" -> {
                    println("PTT ON for 3 s ...")
                    val ok = client.setPtt(true)
                    // The finally block releases PTT even if a sleep is interrupted or a level
                    // read throws; levels are read 1.5 s into the 3 s transmission.
                    try {
                        Thread.sleep(1500)
                        val raw = listOf("RFPOWER", "RFPOWER_METER", "RFPOWER_METER_WATTS", "ALC", "SWR", "COMP")
                            .joinToString("  ") { n ->
                                "$n=${client.readLevel(n)?.let { "%.3f".format(Locale.ROOT, it) } ?: "-"}"
                            }
                        println("raw: $raw")
                        Thread.sleep(1500)
                    } finally {
                        client.setPtt(false)
                    }
                    // ok reflects only the PTT-on call.
                    println(if (ok) "PTT OFF" else "radio did not accept PTT")
                }
                "l" -> {
                    // The level is queried in upper case, but the reply echoes the spelling as
                    // typed.
                    val name = p[1].uppercase()
                    println("${p[1]} = ${client.readLevel(name) ?: "-"}")
                }
                else -> println("?  f <Hz> | m <mode> | ptt | q")
            }
        } catch (e: Exception) {
            println("error: ${e.message}")
        }
    }
    printer.interrupt()
    client.close()
    scope.cancel()
}

private fun describe(s: RigState): String = buildString {
    append(if (s.connected) "CONNECTED " else "NOT CONNECTED ")
    // Converts Hz to MHz with six decimals, so 21074000 prints as "21.074000 MHz".
    s.frequencyHz?.let { append("%.6f MHz ".format(Locale.ROOT, it / 1e6)) }
    append(s.mode?.displayName ?: "mode ?")
    // Meter readings appear only while transmitting, and each one is left out when null.
    if (s.transmitting) {
        append("  TX")
        s.alc?.let { append("  ALC %.1f/10".format(Locale.ROOT, it)) }
        s.powerW?.let { append("  PO %.0f W".format(Locale.ROOT, it)) }
        s.swr?.let { append("  SWR %.1f".format(Locale.ROOT, it)) }
    }
    s.error?.let { append("  ($it)") }
}
