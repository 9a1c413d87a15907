/*
 * Serialises finished QSOs into ADIF text: header() is written once, then one record() string is
 * appended per QSO. Every tag goes through field(), which writes `<NAME:len>value ` with the
 * length taken from the value. record() takes the mode from the global FtProtocol.current at call
 * time rather than from the QSO, and band() maps the dial frequency to a band tag.
 */
package pl.ixnolix.qsoradar.digital.ft8

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * ADIF (.adi) serialisation for FT8 QSO records: the interchange format that
 * imports into logging programs (N1MM, Log4OM, Logger32, ...).
 *
 * Pure strings, no Android — the records are built from [Ft8Sequencer.Qso].
 * Each record carries the report sent/received, GRIDSQUARE when the DX grid is
 * known, BAND/FREQ when the dial frequency is known, and our own call + grid in
 * STATION_CALLSIGN / MY_GRIDSQUARE.
 */
object Ft8Adif {

    /** ADIF header; `<EOR>` records are appended after it. */
    fun header(program: String = "N0CALL QSO Radar"): String =
        "ADIF log written by $program\n" +
            field("ADIF_VER", "3.1.4") +
            field("PROGRAMID", program) +
            "<EOH>\n"

    /**
     * An Instant carries no time zone, so both formatters are pinned to UTC; the date and HHmmss
     * time fields therefore come out in UTC.
     */
    private val date = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)
    private val time = DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC)

    /** One `<EOR>`-terminated record. `dialHz` is the dial frequency (null = unknown). */
    fun record(qso: Ft8Sequencer.Qso, myCall: String, myGrid: String, dialHz: Long?): String {
        val sb = StringBuilder()
        // Only leading and trailing angle brackets are removed, so a hashed call shown as "<...>"
        // is logged without the brackets.
        sb.append(field("CALL", qso.dxCall.trim('<', '>'))) // <...> wrap a hashed compound call
        qso.dxGrid?.let { sb.append(field("GRIDSQUARE", it)) }
        if (FtProtocol.current == FtProtocol.FT4) {
            sb.append(field("MODE", "MFSK")).append(field("SUBMODE", "FT4"))
        } else {
            sb.append(field("MODE", "FT8"))
        }
        // Signed, zero-padded two-digit report: -7 becomes "-07" and 5 becomes "+05".
        qso.reportSent?.let { sb.append(field("RST_SENT", "%+03d".format(it))) }
        qso.reportReceived?.let { sb.append(field("RST_RCVD", "%+03d".format(it))) }

        val on = Instant.ofEpochMilli(qso.startedMs)
        val off = Instant.ofEpochMilli(qso.endedMs)
        sb.append(field("QSO_DATE", date.format(on)))
        sb.append(field("TIME_ON", time.format(on)))
        sb.append(field("QSO_DATE_OFF", date.format(off)))
        sb.append(field("TIME_OFF", time.format(off)))

        if (dialHz != null) {
            // BAND uses the dial frequency alone, while FREQ below adds the audio offset; both are
            // left out when dialHz is null.
            band(dialHz)?.let { sb.append(field("BAND", it)) }
            // Locale.ROOT keeps a dot as the decimal separator; for example, a dial of 14 074 000
            // Hz plus 1500 Hz of audio gives "14.075500".
            sb.append(field("FREQ", "%.6f".format(Locale.ROOT, (dialHz + qso.frequencyHz) / 1_000_000.0)))
        }
        // A blank own call or grid leaves its tag out of the record.
        if (myCall.isNotBlank()) sb.append(field("STATION_CALLSIGN", myCall))
        if (myGrid.isNotBlank()) sb.append(field("MY_GRIDSQUARE", myGrid))
        sb.append("<EOR>\n")
        return sb.toString()
    }

    /** ADIF band tag for an HF/6m dial frequency; null outside the listed bands. */
    fun band(hz: Long): String? = when (hz) {
        in 1_800_000L..2_000_000L -> "160m"
        in 3_500_000L..4_000_000L -> "80m"
        in 5_250_000L..5_450_000L -> "60m"
        in 7_000_000L..7_300_000L -> "40m"
        in 10_100_000L..10_150_000L -> "30m"
        in 14_000_000L..14_350_000L -> "20m"
        in 18_068_000L..18_168_000L -> "17m"
        in 21_000_000L..21_450_000L -> "15m"
        in 24_890_000L..24_990_000L -> "12m"
        in 28_000_000L..29_700_000L -> "10m"
        in 50_000_000L..54_000_000L -> "6m"
        else -> null
    }

    /** `<NAME:length>value ` — length is the character count of the value. */
    private fun field(name: String, value: String) = "<$name:${value.length}>$value "
}
