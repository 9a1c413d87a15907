/*
 * Handles area prediction requests on one daemon worker thread. request first sends the single
 * byte 3 through PiAudio.write, then queues a job that skips stale inputs. compute writes the
 * input to a .voa file, runs voacapl at low priority and parses the .vg1 file it produces. The
 * result is a status byte followed by either the encoded grid or text, and only status 0 answers
 * are cached.
 */
package pl.ixnolix.qsoradar.bridge

import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import pl.ixnolix.qsoradar.digital.geo.VoacapArea
import pl.ixnolix.qsoradar.digital.net.PiAudio

/** Runs the local voacapl binary for area predictions and sends the
 *  encoded grid back, caching the answer for the last successful input.
 *
 *  Needs the "itshfbc" folder under the user's home; it is created with
 *  makeitshfbc when missing. */
object Voacap {
  private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "voacap").apply { isDaemon = true } }
  /**
   * Written by callers and read on the worker thread, hence volatile.
   */
  @Volatile private var latest: String? = null
  /**
   * This field and lastAnswer are only used on the worker thread.
   */
  private var lastInput: String? = null
  private var lastAnswer: ByteArray? = null

  /** Latest request wins: queued jobs for older inputs are skipped. */
  fun request(input: String, out: OutputStream) {
    latest = input
    runCatching { PiAudio.write(out, PiAudio.VOACAP_GRID, byteArrayOf(PiAudio.VOACAP_STARTED.toByte())) }
    worker.execute {
      // If A and then B are requested before A's job starts, A's job sees latest == B and sends
      // nothing, so only B gets an answer.
      if (latest != input) return@execute
      val cached = lastAnswer?.takeIf { input == lastInput }
      val answer = cached
        ?: runCatching { compute(input) }.getOrElse { fail(PiAudio.VOACAP_FAILED, "${it.message}") }
          .also { if (it[0].toInt() == PiAudio.VOACAP_OK) { lastInput = input; lastAnswer = it } }
      runCatching { PiAudio.write(out, PiAudio.VOACAP_GRID, answer) }
    }
  }

  /**
   * For example, fail(2, "x") gives the status byte 2 followed by the byte of 'x'.
   */
  private fun fail(code: Int, text: String = ""): ByteArray =
    byteArrayOf(code.toByte()) + text.toByteArray()

  private fun compute(input: String): ByteArray {
    val home = File(System.getProperty("user.home"))
    val base = File(home, "itshfbc")
    val areaDir = File(base, "areadata/default")

    val installed = File("/usr/bin/voacapl").exists() || File("/usr/local/bin/voacapl").exists()
    if (!installed) {
      println("VOACAP: voacapl is not installed (sudo apt install voacapl)")
      return fail(PiAudio.VOACAP_NOT_INSTALLED)
    }
    if (!areaDir.isDirectory) {
      println("VOACAP: creating ${base.path} (makeitshfbc)")
      runCatching {
        ProcessBuilder("makeitshfbc").directory(home).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.to(File("/dev/null"))).start()
          .waitFor(60, TimeUnit.SECONDS)
      }
      if (!areaDir.isDirectory) return fail(PiAudio.VOACAP_FAILED, "makeitshfbc did not create ${areaDir.path}")
    }

    val voa = File(areaDir, "qsoradar.voa")
    val vg1 = File(areaDir, "qsoradar.vg1")
    voa.writeText(input, Charsets.ISO_8859_1)
    vg1.delete()   // so the file only exists if this run produced it

    val started = System.currentTimeMillis()
    val p = ProcessBuilder(
      "nice", "-n", "15",   // low CPU priority
      "voacapl", "-s", base.path, "area", "calc", "default/qsoradar.voa",
    ).directory(base).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.to(File("/dev/null"))).start()
    if (!p.waitFor(170, TimeUnit.SECONDS)) { p.destroyForcibly(); return fail(PiAudio.VOACAP_FAILED, "voacapl took too long") }

    // The .vg1 file was deleted before the run, so a missing file means this run produced no
    // output.
    val area = if (vg1.isFile) VoacapArea.parse(vg1.readText(Charsets.ISO_8859_1)) else null
    println("VOACAP: ${if (area != null) "done" else "no result"} in ${(System.currentTimeMillis() - started) / 1000} s")
    if (area == null) return fail(PiAudio.VOACAP_FAILED, "voacapl returned no result")
    return byteArrayOf(PiAudio.VOACAP_OK.toByte()) + VoacapArea.encodeGrid(area)
  }
}
