/*
 * Runs QrzUploadQueue against a fake QrzClient that records each posted body and replies from a
 * queue of answers; a null answer is thrown as an IOException. flush posts the queued records in
 * turn, keeps those the network failed on, and writes rejected ones to the failed file.
 */
package pl.ixnolix.qsoradar.digital.qrz

import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class QrzUploadQueueTest {
    private val dir = Files.createTempDirectory("qrz").toFile()
    private val posted = ArrayList<String>()
    private val answers = ArrayDeque<String?>()   // null: the network fails
    private val queue = QrzUploadQueue(File(dir, "pending.adi"), File(dir, "failed.adi"),
        QrzClient { body, _ -> posted += body; answers.removeFirst() ?: throw IOException("offline") })

    private val a = "<CALL:5>K1ABC <STATION_CALLSIGN:6>SP5ABC <EOR>"
    private val b = "<CALL:5>DL1XY <STATION_CALLSIGN:6>SP5ABC <EOR>"

    @Test
    fun `flush sends the queue and keeps what the network could not take`() {
        queue.enqueue(listOf(a, b))
        answers += listOf("RESULT=OK&LOGID=1", null)
        val s = queue.flush("KEY-1", "test")
        // The second record hits the network failure, so it stays queued. The summary's own error
        // is reused so that its wording is not pinned.
        assertEquals(QrzUploadQueue.Summary(1, 0, 0, 1, s.error), s)
        assertTrue(posted[0].contains("ACTION=INSERT") && posted[0].contains("K1ABC"))
        assertEquals(1, queue.size())
    }

    @Test
    fun `a rejected record moves to the failed file, a wrong book call is mended and resent`() {
        queue.enqueue(listOf("<CALL:5>K1ABC <STATION_CALLSIGN:8>SP5ABC/P <EOR>", b))
        // The three answers go in turn to the /P record, its mended copy and then the second
        // record.
        answers += listOf("RESULT=FAIL&REASON=doesn't match book callsign SP5ABC", "RESULT=OK",
            "RESULT=FAIL&REASON=bad band")
        val s = queue.flush("KEY-1", "test")
        assertEquals(1, s.sent)
        assertEquals(1, s.rejected)
        // The body is form-encoded, so %3A, %3E and + stand for ':', '>' and a space; the station
        // call is now SP5ABC with length 6.
        assertTrue(posted[1].contains("STATION_CALLSIGN%3A6%3ESP5ABC+"))
        // A rejected record is written after a # line that holds the reason.
        assertEquals("# bad band\n$b\n", File(dir, "failed.adi").readText())
        assertEquals(0, queue.size())
    }
}
