/*
 * Starts a Raspberry Pi bridge process. It loads settings from a properties file and a local
 * override file, then waits until a sound card exists and, if CAT is needed, a serial port too. It
 * then probes candidate ports and bauds with rigctl, starts rigctld and hands the audio device and
 * ports to Bridge, which runs until the process ends. Daemon watch threads call Runtime.halt with
 * distinct exit codes so an outside supervisor can start the bridge again: 3 when rigctld or the
 * CAT port goes, 4 after the app picks another radio, and 5 when the card goes or is re-plugged.
 * Settings the bridge learns are written only to bridge.local.properties, which is loaded after
 * the main file so its values override it.
 */
package pl.ixnolix.qsoradar.bridge

import java.io.File
import java.io.InputStreamReader
import java.util.Properties

import pl.ixnolix.qsoradar.digital.CoreLog

/**
 * Raspberry Pi bridge: rigctld (Hamlib) for CAT plus a USB sound card through
 * ALSA arecord/aplay. [Bridge] serves the radio's audio to QSO Radar on TCP
 * (audioPort, default 4533); the bridge waits for the radio and its sound card
 * before starting.
 */

/** Audio sample rate. */
internal const val RATE = 48000
/** Bytes per 20 ms frame (48000 × 0.020 × 2). */
internal const val FRAME_BYTES = 1920

/**
 * Set true just before probing and cleared when a probe succeeds; main reads it afterwards to
 * decide whether to start the cat-recheck thread. It stays false when no probe runs (a fixed port,
 * or no positive rigModel), so no recheck thread starts then.
 */
@Volatile private var catUnconfirmed = false

/** Set once the app chose another radio, so the rigctld watch leaves that restart (code 4) alone. */
@Volatile private var rigChosen = false

fun main(args: Array<String>) {
    // Sends CoreLog output to stdout: levels 5 and above print as W, lower levels as I, and a
    // throwable adds its message in parentheses.
    CoreLog.sink = CoreLog.Sink { level, tag, msg, tr ->
        println("${if (level >= 5) "W" else "I"}/$tag: $msg${if (tr != null) " (${tr.message})" else ""}")
    }
    val cfg = Properties()
    // An explicit path argument wins even if that file does not exist. Otherwise the first
    // existing file of ./bridge.properties and ~/.config/qsoradar-bridge.properties is used, or
    // null for pure defaults.
    val settingsFile = args.firstOrNull()?.let { File(it) }
        ?: listOf(File("bridge.properties"), File(System.getProperty("user.home"), ".config/qsoradar-bridge.properties"))
            .firstOrNull { it.isFile }
    if (settingsFile != null && settingsFile.isFile) {
        InputStreamReader(settingsFile.inputStream(), Charsets.UTF_8).use { cfg.load(it) }
    }
    // The local file is looked up even when the main file is missing, so saved choices still load;
    // loading it into the same Properties overwrites matching keys.
    if (settingsFile != null) {
        val localFile = localFile(settingsFile)
        if (localFile.isFile) {
            InputStreamReader(localFile.inputStream(), Charsets.UTF_8).use { cfg.load(it) }
        }
    }
    println("N0CALL QSO Radar bridge v11.3 (ALSA arecord/aplay, PTT guard, waits for the radio, radio chosen in QSO Radar, VOACAP for Android) – settings: ${settingsFile?.absolutePath ?: "(defaults)"}")

    // Wait until the audio device and (when a local CAT port is needed) the
    // CAT port are present before starting rigctld and the audio.
    val rigPortSetting = cfg.getProperty("rigPort", "auto").trim()
    // A rigModel of 0 makes needRig false, so the wait loop checks only the sound card; a fixed
    // port that is not under /dev also leaves needRig false.
    val rigModelSetting = cfg.getProperty("rigModel", "0").trim().toIntOrNull() ?: 0
    val needRig = rigModelSetting != 0 &&
        (rigPortSetting.startsWith("/dev/") || rigPortSetting.isEmpty() || rigPortSetting.equals("auto", true))
    var device = findDevice(cfg)
    var port = resolvePort(rigPortSetting)
    var announced = false
    // Polls every 3 s and prints a single announcement, built from whatever was missing on the
    // first pass.
    while ((needRig && port == null) || device == null) {
        if (!announced) {
            val what = buildString {
                append(if (needRig && port == null) "missing" else "OK")
                append(", sound card ${device ?: "missing"}")
            }
            println("Waiting for the radio (switched off or USB unplugged?) – CAT $what")
            announced = true
        }
        Thread.sleep(3000)
        device = findDevice(cfg)
        port = resolvePort(rigPortSetting)
    }
    val alsaDevice = device
    if (announced) {
        println("Radio found")
        Thread.sleep(3000) // let the card settle before arecord/aplay
    }

    // Automatic CAT port: probe the candidate ports (and bauds) with rigctl;
    // rigctld is then started on the port that answers.
    var rigPort: String = port ?: rigPortSetting
    val autoPort = rigPortSetting.isEmpty() || rigPortSetting.equals("auto", true)
    val rigModel = cfg.getProperty("rigModel", "0").trim().toIntOrNull() ?: 0
    if (needRig && autoPort && rigModel > 0) {
        val candidates = catPortCandidates()
        val configuredBaud = cfg.getProperty("rigBaud", "38400").trim()
        // The saved port counts only if it is still among the current candidates; otherwise the
        // full scan runs.
        val known = cfg.getProperty("catPortFound", "").trim().takeIf { it.isNotEmpty() && it in candidates }
        println("Looking for the radio's CAT port (Hamlib model $rigModel)…")
        catUnconfirmed = true
        var found: Pair<String, String>? = null // port → working baud

        if (known != null) {
            // The port found last time: probe only it, at the configured baud.
            if (probeCat(rigModel, known, configuredBaud)) found = known to configuredBaud
        } else {
            // Baud: the configured one first, then the usual ones; every
            // candidate port is probed at each.
            val bauds = (listOf(configuredBaud) + listOf("19200", "38400", "115200", "9600", "57600", "4800")).distinct()
            // Baud is the outer loop, so every port is tried at the likeliest speed before the
            // next speed; the labelled break stops at the first answer.
            outer@ for (baud in bauds) {
                for (p in candidates) {
                    if (probeCat(rigModel, p, baud)) { found = p to baud; break@outer }
                }
            }
        }

        if (found != null) {
            catUnconfirmed = false
            rigPort = found.first
            // Remember the found port — next start probes it first.
            if (settingsFile != null && found.first != known) {
                // A failed write of the local file is swallowed, so startup goes on.
                runCatching { putSetting(settingsFile, "catPortFound", found.first) }
            }
            // The radio answers at a different baud than set: use the working
            // one and remember it.
            if (found.second != configuredBaud) {
                println("The radio answers at ${found.second} bd (set: $configuredBaud) – using and saving ${found.second}")
                // Updated in cfg too, because startRigctld reads rigBaud from cfg.
                cfg.setProperty("rigBaud", found.second)
                if (settingsFile != null) runCatching { saveRig(settingsFile, rigModel, found.second.toInt()) }
            }
        } else if (known != null) {
            // The saved port does not answer (yet): use it anyway; the
            // cat-recheck thread reports when the radio starts answering.
            rigPort = known
            println("The radio does not answer on $known (its last CAT port) – using it anyway. Radio still starting? If it stays silent, switch the radio off and on (its CAT can hang).")
        } else {
            println("No port answered – using $rigPort (check the radio model, that the radio is on and its CAT settings)")
        }
    }
    // startRigctld reads rigPort from cfg, so the resolved or probed port must be stored before it
    // is called.
    cfg.setProperty("rigPort", rigPort)
    if (needRig) println("CAT port: $rigPort")

    val rigctld = startRigctld(cfg)
    // Runs only on a normal JVM exit; Runtime.halt skips shutdown hooks, so the paths that halt
    // destroy rigctld themselves first.
    Runtime.getRuntime().addShutdownHook(Thread { rigctld?.destroy() })

    // rigctld watch: when rigctld stops or the CAT port disappears, halt the
    // bridge (exit code 3) so it is started again and waits for the radio.
    // A quick rigctld death while the port is there is reported as a wrong
    // radio model or speed instead, without a restart.
    val rigStartedAt = System.currentTimeMillis()
    if (rigctld != null) Thread({
        var death: String? = null
        var slowStartWarned = false
        while (true) {
            Thread.sleep(2000)
            // Within 15 s of start, a dead rigctld while its port still exists (or no port is
            // needed) is taken as a wrong model or speed. The warning is printed once, and after
            // it that death is never a restart reason.
            if (!slowStartWarned && !rigctld.isAlive && System.currentTimeMillis() - rigStartedAt < 15000 &&
                (!needRig || File(rigPort).exists())
            ) {
                slowStartWarned = true
                println("rigctld could not open the radio – check the radio model and CAT speed (choose the radio in QSO Radar → Konfiguracja)")
            }
            // After that warning only a vanished CAT port still restarts.
            death = when {
                // Without the early warning, a dead rigctld halts with code 3; for example,
                // rigctld dying 20 s after start gives "rigctld stopped".
                !slowStartWarned && !rigctld.isAlive -> "rigctld stopped"
                // Checked every 2 s; this alone still triggers a restart after the slow-start
                // warning.
                needRig && !File(rigPort).exists() -> "radio CAT port gone"
                else -> null
            }
            if (death == null || rigChosen) continue
            println("$death (radio switched off?) – restarting the bridge, it will wait for the radio")
            rigctld.destroy()
            Runtime.getRuntime().halt(3)
        }
    }, "rigctld-watch").apply { isDaemon = true; start() }

    // CAT not confirmed by the probe: ask rigctld every 15 s until the radio
    // answers, and warn once after 90 s.
    if (rigctld != null && catUnconfirmed) Thread({
        // Uses the same rigctldPort default that rigctld was started with.
        val ctldPort = cfg.getProperty("rigctldPort", "4532").toIntOrNull() ?: 4532
        val started = System.currentTimeMillis()
        var warned = false
        while (true) {
            // Checks run at about 15, 30, 45 s and so on. The warning appears at the first check
            // that finds more than 90 s have passed, and the loop ends only when rigctld answers.
            Thread.sleep(15000)
            if (rigctldAnswers(ctldPort)) { println("The radio answers rigctld now – CAT OK"); break }
            if (!warned && System.currentTimeMillis() - started > 90_000) {
                warned = true
                println("The radio still does not answer CAT on $rigPort – switch the radio off and on; the bridge keeps the audio running")
            }
        }
    }, "cat-recheck").apply { isDaemon = true; start() }
    println("ALSA device: $alsaDevice")
    setupMixer(settingsFile, cfg, alsaDevice)

    // Sound card watch: when /proc/asound/<card> is gone for two checks, or
    // now resolves to another path (card re-plugged), halt the bridge (exit
    // code 5) so it is started again and waits for the card.
    val selectedCard = Regex("CARD=([^,]+)").find(alsaDevice)?.groupValues?.get(1)
    if (selectedCard != null) {
        Thread({
            var missing = 0
            // /proc/asound/<id> is a symlink to a cardN directory; a re-plugged card can come back
            // under another number, which changes the canonical path.
            val startCanon = runCatching { File("/proc/asound/$selectedCard").canonicalPath }.getOrNull()
            while (true) {
                Thread.sleep(2000)
                val card = File("/proc/asound/$selectedCard")
                // The card must be missing on two consecutive checks (about 4 s) before a restart,
                // so one failed look is not enough.
                missing = if (card.exists()) 0 else missing + 1
                val moved = card.exists() && startCanon != null &&
                    (runCatching { card.canonicalPath }.getOrNull() ?: startCanon) != startCanon
                if (missing >= 2 || moved) {
                    println("Sound card $selectedCard ${if (moved) "re-plugged" else "gone from USB"} – restarting the bridge, it will wait for the card")
                    rigctld?.destroy()
                    Runtime.getRuntime().halt(5)
                }
            }
        }, "card-watch").apply { isDaemon = true; start() }
    }

    // Read after probing, so it reflects a working baud stored in cfg.
    val curBaud = cfg.getProperty("rigBaud", "38400").trim().toIntOrNull() ?: 38400
    Bridge(
        device = alsaDevice,
        bufferMs = cfg.getProperty("alsaBufferMs", "0").trim().toIntOrNull() ?: 0,
        periodMs = cfg.getProperty("alsaPeriodMs", "0").trim().toIntOrNull() ?: 0,
        rigPort = if (rigctld != null) cfg.getProperty("rigctldPort", "4532").toInt() else null,
        port = cfg.getProperty("audioPort", "4533").toInt(),
        info = "rigctld ${if (rigctld?.isAlive == true) "OK" else "–"} · audio $alsaDevice · hamlib $rigModel @ $curBaud",
        setRig = { model, baud ->
            // Only if the app chose a different model or speed.
            if (model > 0 && (model != rigModel || baud != curBaud)) {
                // A new model also clears catPortFound, so the next start scans every port. The
                // bridge destroys rigctld and halts with code 4 only if saving succeeded; on
                // failure it keeps running with the old radio.
                val saved = settingsFile != null && runCatching {
                    saveRig(settingsFile, model, baud)
                    if (model != rigModel) putSetting(settingsFile, "catPortFound", "")
                }.onFailure { println("could not save the radio: ${it.message}") }.isSuccess
                if (saved) {
                    println("Radio chosen in QSO Radar: Hamlib model $model, $baud bd (was $rigModel, $curBaud) – restarting the bridge")
                    rigChosen = true
                    rigctld?.destroy()
                    // Gives rigctld a moment to exit before halt ends the JVM without shutdown
                    // hooks.
                    Thread.sleep(500)
                    Runtime.getRuntime().halt(4)
                }
            }
        },
    ).run()
}

/**
 * Finds the ALSA capture device (plughw:CARD=…,DEV=…) via `arecord -l`: the
 * first one whose line contains [part], else any sound card. Returns null if
 * there is none or arecord cannot run.
 */
fun findAlsaDevice(part: String): String? = runCatching {
    // Standard error is merged into the output, and the output is read to its end before waitFor;
    // the 5 s wait does not kill arecord.
    val p = ProcessBuilder("arecord", "-l").redirectErrorStream(true).start()
    val output = p.inputStream.bufferedReader().readText()
    p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
    // An empty part matches every line, so the fallback takes the first device listed.
    parseAlsaCard(output, part) ?: parseAlsaCard(output, "")  // no match → any sound card
}.getOrNull()

/** `arecord -l` parse: the first device line that contains [part]. */
fun parseAlsaCard(arecordList: String, part: String): String? {
    // Matches lines like "card 1: Device [USB Audio Device], device 0: USB Audio [USB Audio]";
    // group 2 is the card id and group 4 the device number, giving plughw:CARD=Device,DEV=0.
    val re = Regex("""^card (\d+): (\S+) \[([^]]*)], device (\d+):(.*)$""")
    for (line in arecordList.lines()) {
        val m = re.find(line.trim()) ?: continue
        // part is searched in the whole line, so it can match the card id, its bracketed name or
        // the device name.
        if (line.contains(part, ignoreCase = true)) {
            return "plughw:CARD=${m.groupValues[2]},DEV=${m.groupValues[4]}"
        }
    }
    return null
}

/**
 * Mixer of the USB card: playback volume controls to 50 % and unmuted (the
 * transmit level), Auto Gain / AGC controls off. Done once per card; the card
 * is remembered as mixerSetFor.
 */
private fun setupMixer(settingsFile: File?, cfg: Properties, device: String) {
    val card = Regex("CARD=([^,]+)").find(device)?.groupValues?.get(1) ?: return
    // mixerSetFor can come from either settings file, so a card set up on an earlier start is left
    // as it is.
    if (cfg.getProperty("mixerSetFor", "") == card) return // already set up for this card
    // Returns an empty string when amixer fails; then no control matches, the "no playback volume"
    // line prints, and the card is still marked as done.
    val controls = runMixerCommand("amixer", "-c", card, "scontents")
    // Each mixer block: "Simple mixer control 'Name',idx \n Capabilities: …".
    val re = Regex("""Simple mixer control '([^']+)',(\d+)\s+Capabilities: ([^\n]*)""")
    var volAt50 = false
    for (m in re.findAll(controls)) {
        val name = m.groupValues[1]
        val idx = m.groupValues[2]
        val caps = m.groupValues[3]
        // A control with pvolume only gets 50 % and unmute; the AGC branch applies only to
        // controls without playback volume.
        when {
            caps.contains("pvolume") -> {
                runMixerCommand("amixer", "-c", card, "sset", "$name,$idx", "50%", "unmute")
                println("Mixer: $name → 50 % (transmit level)")
                volAt50 = true
            }
            name.contains("Auto Gain", ignoreCase = true) || name.contains("AGC", ignoreCase = true) -> {
                runMixerCommand("amixer", "-c", card, "sset", "$name,$idx", "off")
                println("Mixer: $name → off")
            }
        }
    }
    if (!volAt50) println("Mixer: no playback volume control on $card – the transmit level is set only in QSO Radar")
    // Stored in cfg and the local file so later starts skip the mixer for this card.
    cfg.setProperty("mixerSetFor", card)
    if (settingsFile != null) runCatching { putSetting(settingsFile, "mixerSetFor", card) }
}

/**
 * A local file next to bridge.properties for settings written by the bridge
 * (radio, CAT port, mixer); it is read after the main file, so its values
 * override there.
 */
private fun localFile(settingsFile: File): File =
    File(settingsFile.absoluteFile.parentFile, "bridge.local.properties")

/** Sets key=value in the local settings file (replaces, does not duplicate). */
private fun putSetting(settingsFile: File, key: String, value: String) {
    val local = localFile(settingsFile)
    // A new local file starts with a comment header line.
    val lines = if (local.isFile) local.readLines().toMutableList() else mutableListOf(
        "# Written by the bridge (radio chosen in QSO Radar, CAT speed, mixer); overrides bridge.properties",
    )
    // Matches "key=" or "key =" after leading spaces; only the first match is replaced.
    val idx = lines.indexOfFirst { it.trimStart().startsWith("$key=") || it.trimStart().startsWith("$key =") }
    val entry = "$key=$value"
    if (idx >= 0) lines[idx] = entry else lines.add(entry)
    // Rewrites the whole file on every call, with \n line ends and a final newline.
    local.writeText(lines.joinToString("\n") + "\n")
}

/** Writes rigModel/rigBaud into the local settings file. */
private fun saveRig(settingsFile: File, model: Int, baud: Int) {
    // Two separate putSetting calls, each rereading and rewriting the local file.
    putSetting(settingsFile, "rigModel", model.toString())
    putSetting(settingsFile, "rigBaud", baud.toString())
}

/**
 * The radio model list — Hamlib's `rigctl -l` output as UTF-8, at most 65535
 * bytes: if longer, trailing spaces of the lines are trimmed, then it is cut.
 * Empty if rigctl cannot run.
 */
fun rigList(): ByteArray = runCatching {
    val p = ProcessBuilder("rigctl", "-l").redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)
    // Kotlin's toByteArray encodes as UTF-8.
    var b = out.toByteArray()
    // For output over 65535 bytes, trailing spaces are removed first so more whole lines fit; only
    // if it is still too long does copyOf keep the first 65535 bytes, cutting wherever that falls.
    if (b.size > 65535) b = out.lines().joinToString("\n") { it.trimEnd() }.toByteArray()
    if (b.size > 65535) b = b.copyOf(65535)
    b
}.getOrDefault(ByteArray(0))

/**
 * CAT port candidates: the /dev/serial/by-id entries sorted, those ending in
 * -if00-port0 first. Without any, those of /dev/ttyUSB0, /dev/ttyUSB1 and
 * /dev/ttyACM0 that exist.
 */
private fun catPortCandidates(): List<String> {
    // listFiles gives null when the directory is absent, which becomes an empty list; paths sort
    // as plain strings.
    val byId = File("/dev/serial/by-id").listFiles()?.map { it.path }?.sorted().orEmpty()
    val preferred = byId.filter { it.endsWith("-if00-port0") }
    val rest = byId.filterNot { it.endsWith("-if00-port0") }
    val ids = preferred + rest
    // The fixed fallback names are used only if they exist; an empty result makes findCatPort
    // return null, so the wait loop keeps waiting.
    return ids.ifEmpty { listOf("/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyACM0").filter { File(it).exists() } }
}

/** The most likely CAT port (the first candidate), or null. */
private fun findCatPort(): String? = catPortCandidates().firstOrNull()

/** Does rigctld answer on its local TCP port (`f` → positive frequency)? */
private fun rigctldAnswers(port: Int): Boolean = runCatching {
    val s = java.net.Socket()
    try {
        // Connecting has a 2 s limit and reading a 3 s limit; any exception, including a timeout,
        // gives false. A reply that does not parse as a positive number, such as an error line,
        // also gives false.
        s.connect(java.net.InetSocketAddress("127.0.0.1", port), 2000)
        s.soTimeout = 3000
        s.getOutputStream().write("f\n".toByteArray())
        s.getOutputStream().flush()
        (s.getInputStream().bufferedReader().readLine()?.trim()?.toLongOrNull() ?: 0L) > 0L
    } finally {
        runCatching { s.close() }
    }
}.getOrDefault(false)

/** Does the radio answer `rigctl f` (frequency > 0) on this port at this baud? */
private fun probeCat(model: Int, port: String, baud: String): Boolean {
    // If rigctl cannot be started, the probe fails without throwing.
    val p = runCatching {
        ProcessBuilder("rigctl", "-m", model.toString(), "-r", port, "-s", baud, "f")
            .redirectErrorStream(true)
            .start()
    }.getOrNull() ?: return false // rigctl is absent / cannot start
    // rigctl can hang on a wrong port: read its output on a daemon thread and
    // give up after four seconds.
    val out = StringBuilder()
    val reader = Thread { runCatching { p.inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } } }
        .apply { isDaemon = true; start() }
    // On a timeout the process is killed forcibly, and the reader gets 500 ms more to collect what
    // already arrived.
    if (!p.waitFor(4, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly()
    reader.join(500)
    // Any output line that parses as a positive number counts as an answer.
    val ok = out.lines().any { (it.trim().toLongOrNull() ?: 0L) > 0L }
    println("  $port @ $baud bd: ${if (ok) "answers" else "no answer"}")
    return ok
}

/** Hamlib `rigctld` as a TCP server for the app (needs hamlib on the host). */
private fun startRigctld(cfg: Properties): Process? {
    val model = cfg.getProperty("rigModel", "0").toIntOrNull() ?: 0
    // Without a positive model, no rigctld runs and the bridge serves audio only.
    if (model <= 0) return null
    val cmd = listOf(
        "rigctld", "-m", model.toString(),
        "-r", cfg.getProperty("rigPort", "/dev/ttyUSB0"),
        "-s", cfg.getProperty("rigBaud", "38400"),
        "-T", "0.0.0.0", // listen on all interfaces: the app connects over the network
        "-t", cfg.getProperty("rigctldPort", "4532"),
    )
    return runCatching { ProcessBuilder(cmd).inheritIO().start() }
        .onSuccess { println("rigctld: ${cmd.joinToString(" ")}") }
        .onFailure { println("rigctld could not start: ${it.message}") }
        .getOrNull()
}

/**
 * A fixed /dev path is returned only if it exists, so the wait loop waits for it; a non-/dev
 * setting is returned as it stands. An empty setting or "auto" takes the first CAT candidate.
 */
private fun resolvePort(rigPortSetting: String): String? =
    if (rigPortSetting.isNotEmpty() && !rigPortSetting.equals("auto", ignoreCase = true)) {
        if (File(rigPortSetting).exists() || !rigPortSetting.startsWith("/dev/")) rigPortSetting else null
    } else findCatPort()

/**
 * A non-blank alsaDevice setting is used without any check, so the wait loop never waits for it;
 * otherwise the card setting, by default "USB Audio", is searched with arecord.
 */
private fun findDevice(cfg: Properties): String? =
    cfg.getProperty("alsaDevice")?.takeIf { it.isNotBlank() } ?: findAlsaDevice(cfg.getProperty("card", "USB Audio"))

/**
 * Runs the command, reads stdout and stderr merged, waits up to 5 s, and returns an empty string
 * on any failure.
 */
private fun runMixerCommand(vararg cmd: String): String = runCatching {
    val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    p.inputStream.bufferedReader().readText().also { p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS) }
}.getOrDefault("")
