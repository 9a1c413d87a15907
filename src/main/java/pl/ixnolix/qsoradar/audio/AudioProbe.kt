/*
 * With no arguments, or an unrecognised first one, this command-line probe lists capture and
 * playback devices. With "decode", it captures radio receive audio from an input device matched by
 * name, passes it to an FT8 receiver and prints each slot's decodes, strongest SNR first. Audio
 * flows from SoundCardInput through RxTap to Ft8Receiver. A daemon thread reports the input level
 * every five seconds, and pressing Enter shuts the pieces down in turn.
 */
package pl.ixnolix.qsoradar.audio

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import pl.ixnolix.qsoradar.digital.audio.RxTap
import pl.ixnolix.qsoradar.digital.ft8.Ft8Receiver
import pl.ixnolix.qsoradar.rig.RigctldClient

/**
 * Dev probe for the audio/FT8 layer.
 *
 *   (no args) — list devices
 *   decode [name-part] [rig]
 *            Capture the radio RX audio from the input device whose name contains [name-part]
 *            (default "CODEC") and decode FT8 live, printing each 15 s slot's decodes. Optional [rig]
 *            also asks rigctld for the dial frequency.
 */
fun main(args: Array<String>) {
    when (args.getOrNull(0)?.lowercase()) {
        "decode" -> decode(
            namePart = args.getOrNull(1) ?: "CODEC",
            withRig = args.getOrNull(2)?.lowercase() == "rig",
        )
        else -> list()
    }
}

private fun list() {
    println("Inputs (radio RX audio):")
    AudioDevices.inputs().forEach { println("  ${it.name}   [${it.description}]") }
    println("Outputs (radio TX audio):")
    AudioDevices.outputs().forEach { println("  ${it.name}   [${it.description}]") }
}

/**
 * Slot start times are printed as UTC wall-clock time, for example 14:30:15.
 */
private val utc = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC)

private fun decode(namePart: String, withRig: Boolean) {
    val device = AudioDevices.findInput(namePart) ?: run {
        println("No input device with '$namePart' in its name. Devices:")
        list()
        return
    }

    // SupervisorJob stops a failure in one child, such as the rigctld client, from cancelling the
    // rest of the scope.
    val decodeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val rig = if (withRig) RigctldClient().also { it.start(decodeScope) } else null

    val decoder = Ft8Receiver(onResult = { slot ->
        val dial = rig?.state?.value?.frequencyHz
        buildString {
            append(utc.format(Instant.ofEpochMilli(slot.slotStartMs)))
            // Coverage is a fraction, so 0.93 prints as 93%. Decode time comes in milliseconds, so
            // 2340 prints as 2.3 s.
            append(String.format(Locale.ROOT, "  %d decodes  (%.1f s, audio %.0f%%)",
                slot.decodes.size, slot.decodeMs / 1000.0, slot.audioCoverage * 100))
            // The dial frequency is read from the rig state when the line is printed, and 14074000
            // Hz prints as 14.074000 MHz.
            if (dial != null) append(String.format(Locale.ROOT, "  dial %.6f MHz", dial / 1e6))
        }.let(::println)
        slot.decodes.sortedByDescending { it.snrDb }.forEach { d ->
            println(String.format(Locale.ROOT, "   %+4d dB  %+5.1f s  %5.0f Hz  %s",
                d.snrDb, d.dtSeconds, d.frequencyHz, d.text))
        }
    }, maxCandidates = 40)
    val tap = RxTap { seq, pcm, len -> decoder.onAudio(seq, pcm, len) }
    val input = SoundCardInput(device) { seq, rate, ch, pcm -> tap.onFrame(seq, rate, ch, pcm) }
    decoder.start()
    input.start()

    println("Decoding FT8 from '${device.name}' (${input.channels} ch). Results after each 15 s slot. Enter = quit.")
    println("Tip: radio in DATA-U on an FT8 frequency (e.g. 14.074 MHz); PC clock synchronised.")

    // The thread is a daemon, so it never keeps the JVM alive, and an interrupt during its sleep
    // ends it.
    val meter = Thread({
        while (true) {
            try { Thread.sleep(5000) } catch (_: InterruptedException) { return@Thread }
            val db = input.levelDbfs
            // -72 dBFS gives the low warning and -5 the high one; anything from -60 to -10
            // inclusive is ok.
            val hint = when {
                db < -60 -> "very low - check the radio's USB audio out level"
                db > -10 -> "too high - turn the USB audio out level down"
                else -> "ok"
            }
            println(String.format(Locale.ROOT, "   level %.0f dBFS (%s)", db, hint))
        }
    }, "level").apply { isDaemon = true }
    meter.start()

    // Blocks until Enter is pressed. Capture is closed before the decoder stops, and the scope is
    // cancelled last, after the rig client closes.
    readLine()
    meter.interrupt()
    input.close()
    decoder.stop()
    rig?.close()
    decodeScope.cancel()
}
