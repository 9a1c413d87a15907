/*
 * Plays synthetic FT8 and FT4 slots into Ft8Monitor under a clock the test sets, then checks a
 * slot's decodes, the sequencer's answer to a caller and the WSJT-X UDP path. playSlot moves `now`
 * before each onAudio call so audio arrives as from a sound card, and awaitSlot polls the state
 * for the slot result.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import pl.ixnolix.qsoradar.digital.net.WsjtxProtocol

class Ft8MonitorTest {
    /**
     * 1,700,000,010,000 is a multiple of both 15,000 and 7,500, so a slot starts there under
     * either protocol.
     */
    private val slotStart = 1_700_000_010_000L   // a whole FT8 and FT4 slot
    private var now = slotStart
    private val monitor = Ft8Monitor(clock = { now })

    /**
     * FtProtocol.current is shared, and the FT4 case changes it, so it goes back to FT8 after each
     * case.
     */
    @AfterEach
    fun reset() { monitor.close(); FtProtocol.current = FtProtocol.FT8 }

    /**
     * Feeds one slot of 44.1 kHz audio holding two messages, 20 ms a call, as the clock runs; each
     * call arrives up to 40 ms late, as from a real sound card.
     */
    private fun playSlot(
        encode: (ByteArray, Double) -> FloatArray, messages: List<String>, slotMs: Long, start: Long = slotStart,
    ) {
        // 15 s gives 661,500 samples and 7.5 s gives 330,750, both whole multiples of the
        // 882-sample chunk.
        val audio = FloatArray((slotMs * 44_100 / 1000).toInt())
        // Seed 7 makes the noise and the arrival jitter the same on every run.
        val noise = Random(7)
        for (i in audio.indices) audio[i] = (noise.nextGaussian() * 0.1).toFloat()
        messages.forEachIndexed { k, text ->
            val wave = encode(Ft8Message.pack(text)!!, 900.0 + 600 * k)
            // 22,050 samples is 0.5 s; the messages sit at 900 and 1500 Hz, scaled by 0.05 against
            // noise of standard deviation 0.1.
            for (i in wave.indices) audio[22_050 + i] += wave[i] * 0.05f   // from 0.5 s
        }
        val chunk = 882
        for (at in audio.indices step chunk) {
            val pcm = ByteArray(chunk * 2)
            for (i in 0 until chunk) {
                val s = (audio.getOrElse(at + i) { 0f } * 32767).toInt().coerceIn(-32768, 32767)
                // Little-endian: low byte first, then the high byte.
                pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
            }
            // The clock reads the time the chunk's last sample was due plus 0–39 ms, so the first
            // chunk arrives at start + 20 ms plus jitter.
            now = start + (at + chunk) * 1000L / 44_100 + noise.nextInt(40)
            monitor.onAudio(at.toLong(), pcm, pcm.size)
        }
    }

    private fun awaitSlot(): Ft8SlotResult {
        val deadline = System.currentTimeMillis() + 30_000
        while (monitor.state.value.slots.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // single() also fails if more than one slot was reported.
        return monitor.state.value.slots.single()
    }

    private val ft8 = { p: ByteArray, f: Double -> Ft8Encoder.synthesize(Ft8Encoder.tones(p), f, 44_100) }

    @Test
    fun `decodes both FT8 messages of a slot at its start`() {
        monitor.setEnabled(true)
        val texts = listOf("CQ SP5ABC KO02", "K1ABC SP5ABC -12")
        playSlot(ft8, texts, 15_000)
        val slot = awaitSlot()
        assertEquals(slotStart, slot.slotStartMs)
        assertEquals(texts.toSet(), slot.decodes.map { it.text }.toSet())
    }

    @Test
    fun `decodes FT4 after a protocol change`() {
        monitor.setEnabled(true)
        monitor.setProtocol(FtProtocol.FT4)
        val texts = listOf("CQ SP5ABC KO02", "K1ABC SP5ABC R-05")
        playSlot({ p, f -> Ft4Encoder.synthesize(Ft4Encoder.tones(p), f, 44_100) }, texts, 7_500)
        val slot = awaitSlot()
        assertEquals(slotStart, slot.slotStartMs)
        assertEquals(texts.toSet(), slot.decodes.map { it.text }.toSet())
    }

    @Test
    fun `a station answering our CQ gets a report`() {
        monitor.setEnabled(true)
        monitor.setMyStation("SP5ABC", "KO02")
        monitor.callCq()
        assertEquals("CQ SP5ABC KO02", monitor.state.value.tx?.nextMessage)
        // The caller's answer is played in the following slot, 15 s after slotStart.
        playSlot(ft8, listOf("SP5ABC K1ABC FN42"), 15_000, slotStart + 15_000)
        awaitSlot()
        assertEquals(Ft8Sequencer.Stage.TX2, monitor.state.value.tx?.stage)
        // The next message must be K1ABC's report: a sign and two digits.
        assertTrue(monitor.state.value.tx!!.nextMessage!!.matches(Regex("K1ABC SP5ABC [+-]\\d\\d")))
    }

    @Test
    fun `decodes go to the logger and its reply calls that station`() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { logger ->
            logger.soTimeout = 30_000
            // Points the WSJT-X output at this socket; packets of other types are skipped until a
            // DECODE arrives.
            monitor.wsjtx.port = logger.localPort
            monitor.wsjtx.enabled = true
            monitor.setEnabled(true)
            monitor.setMyStation("SP5ABC", "KO02")
            playSlot(ft8, listOf("CQ K1ABC FN42"), 15_000)
            val buf = ByteArray(4096)
            while (true) {
                val packet = DatagramPacket(buf, buf.size).also { logger.receive(it) }
                val r = WsjtxProtocol.Reader(buf, packet.length)
                if (r.type != WsjtxProtocol.DECODE) continue
                // DECODE fields are read in order: a skipped bool, then time, SNR, dt, delta
                // frequency, mode and text.
                r.bool()
                val time = r.u32(); val snr = r.i32(); val dt = r.f64(); val df = r.u32()
                val mode = r.utf8(); val text = r.utf8()
                assertEquals("CQ K1ABC FN42", text)
                awaitSlot()   // the operator answers a line the screen already shows
                // The reply echoes the decode's fields to the sender's address under the id
                // "LOGGER".
                val reply = WsjtxProtocol.Writer(WsjtxProtocol.REPLY, "LOGGER")
                    .time(time).i32(snr).f64(dt).u32(df).utf8(mode).utf8(text).bytes()
                logger.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                break
            }
            val deadline = System.currentTimeMillis() + 5_000
            // Polls up to 5 s until the sequencer's DX call is K1ABC.
            while (monitor.state.value.tx?.dxCall != "K1ABC" && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals("K1ABC SP5ABC KO02", monitor.state.value.tx?.nextMessage)
        }
    }
}
