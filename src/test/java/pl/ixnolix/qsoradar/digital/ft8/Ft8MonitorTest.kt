package pl.ixnolix.qsoradar.digital.ft8

import java.util.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class Ft8MonitorTest {
    private val slotStart = 1_700_000_010_000L   // a whole FT8 and FT4 slot
    private var now = slotStart
    private val monitor = Ft8Monitor(clock = { now })

    @AfterEach
    fun reset() { monitor.close(); FtProtocol.current = FtProtocol.FT8 }

    /**
     * Feeds one slot of 44.1 kHz audio holding two messages, 20 ms a call, as the clock runs; each
     * call arrives up to 40 ms late, as from a real sound card.
     */
    private fun playSlot(encode: (ByteArray, Double) -> FloatArray, messages: List<String>, slotMs: Long) {
        val audio = FloatArray((slotMs * 44_100 / 1000).toInt())
        val noise = Random(7)
        for (i in audio.indices) audio[i] = (noise.nextGaussian() * 0.1).toFloat()
        messages.forEachIndexed { k, text ->
            val wave = encode(Ft8Message.pack(text)!!, 900.0 + 600 * k)
            for (i in wave.indices) audio[22_050 + i] += wave[i] * 0.05f   // from 0.5 s
        }
        val chunk = 882
        for (at in audio.indices step chunk) {
            val pcm = ByteArray(chunk * 2)
            for (i in 0 until chunk) {
                val s = (audio.getOrElse(at + i) { 0f } * 32767).toInt().coerceIn(-32768, 32767)
                pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
            }
            now = slotStart + (at + chunk) * 1000L / 44_100 + noise.nextInt(40)
            monitor.onAudio(at.toLong(), pcm, pcm.size)
        }
    }

    private fun awaitSlot(): Ft8SlotResult {
        val deadline = System.currentTimeMillis() + 30_000
        while (monitor.state.value.slots.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return monitor.state.value.slots.single()
    }

    @Test
    fun `decodes both FT8 messages of a slot at its start`() {
        monitor.setEnabled(true)
        val texts = listOf("CQ SP5ABC KO02", "K1ABC SP5ABC -12")
        playSlot({ p, f -> Ft8Encoder.synthesize(Ft8Encoder.tones(p), f, 44_100) }, texts, 15_000)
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
}
