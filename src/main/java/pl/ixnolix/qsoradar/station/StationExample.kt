/*
 * Joins the library the way the station app does, as a console example. RX audio from the bridge
 * goes through one RxTap into an FT8/FT4 monitor and a CW monitor; rigctld on the bridge host gives
 * PTT and the dial; both transmitters send through the bridge. A daemon thread prints each decoded
 * slot and new CW text, finished QSOs print as ADIF records, and typed commands drive it.
 */
package pl.ixnolix.qsoradar.station

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import pl.ixnolix.qsoradar.audio.PiAudioClient
import pl.ixnolix.qsoradar.audio.PiTxLink
import pl.ixnolix.qsoradar.digital.audio.RxTap
import pl.ixnolix.qsoradar.digital.cw.CwMonitor
import pl.ixnolix.qsoradar.digital.ft8.Ft8Adif
import pl.ixnolix.qsoradar.digital.ft8.Ft8Monitor
import pl.ixnolix.qsoradar.digital.ft8.Ft8TxPort
import pl.ixnolix.qsoradar.digital.net.PiAudio
import pl.ixnolix.qsoradar.rig.RigctldClient

/**
 * Example station on a bridge:
 *
 *   cq            — call CQ
 *   call <CALL>   — call a station (answers its last decode if heard)
 *   cw <text>     — send CW
 *   stop          — stop transmitting
 *   q             — quit
 *
 * Arguments:  [bridge host] [own call] [own grid]   (defaults 127.0.0.1 N0CALL AA00)
 */
fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.1" }
    val call = args.getOrElse(1) { "N0CALL" }.uppercase()
    val grid = args.getOrElse(2) { "AA00" }.uppercase()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val rig = RigctldClient(host, PiAudio.RIG_PORT).also { it.start(scope) }

    val ft8 = Ft8Monitor()
    val cw = CwMonitor()
    val tap = RxTap { seq, pcm, len -> ft8.onAudio(seq, pcm, len); cw.onAudio(seq, pcm, len) }
    val client = PiAudioClient(host) { seq, rate, ch, pcm -> tap.onFrame(seq, rate, ch, pcm) }
    // The transmitters write 44.1 kHz, so the link takes that rate; transmitting is allowed.
    val link = PiTxLink(client, rig, sampleRate = 44_100)
    val port = object : Ft8TxPort {
        override val allowed = true
        override val transmitting get() = link.transmitting
        override fun keyOn() = link.keyOn()
        override fun audio(pcm: ByteArray, length: Int) = link.audio(pcm, length)
        override fun keyOff() = link.keyOff()
    }
    // No PSK Reporter collector can be reached from here.
    ft8.pskReporter.enabled = false
    ft8.dialHz = { rig.state.value.frequencyHz }
    ft8.setMyStation(call, grid)
    ft8.qsoSink = { qso -> println(Ft8Adif.record(qso, call, grid, ft8.dialHz())) }
    ft8.attachTx(port)
    cw.attachTx(port)
    ft8.setEnabled(true)
    cw.setEnabled(true)
    client.start()
    println("Station $call $grid on bridge $host – commands: cq | call <CALL> | cw <text> | stop | q")

    val utc = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC)
    val printer = Thread({
        var lastSlot = Long.MIN_VALUE
        var cwText = ""
        while (true) {
            val slot = ft8.state.value.slots.firstOrNull()
            if (slot != null && slot.slotStartMs != lastSlot) {
                lastSlot = slot.slotStartMs
                slot.decodes.forEach { d ->
                    println(String.format(Locale.ROOT, "%s %+4d dB %+5.1f s %5.0f Hz  %s",
                        utc.format(Instant.ofEpochMilli(slot.slotStartMs)), d.snrDb, d.dtSeconds, d.frequencyHz, d.text))
                }
            }
            // Prints what the CW decoder added since the last look.
            val text = cw.state.value.text
            if (text != cwText) {
                println("CW: ${if (text.startsWith(cwText)) text.substring(cwText.length) else text}")
                cwText = text
            }
            try { Thread.sleep(300) } catch (e: InterruptedException) { break }
        }
    }, "station-printer").apply { isDaemon = true; start() }

    while (true) {
        val line = (readLine() ?: break).trim()
        if (line.isEmpty()) continue
        val word = line.substringBefore(' ').lowercase()
        val rest = line.substringAfter(' ', "").trim()
        when {
            word == "q" -> break
            word == "cq" -> ft8.callCq()
            word == "call" && rest.isNotEmpty() -> ft8.callStation(rest)
            word == "cw" && rest.isNotEmpty() -> cw.send(rest)
            word == "stop" -> { ft8.stopTx(); cw.stopTx() }
            else -> println("?  cq | call <CALL> | cw <text> | stop | q")
        }
    }
    printer.interrupt()
    ft8.close()
    client.close()
    rig.close()
    scope.cancel()
}
