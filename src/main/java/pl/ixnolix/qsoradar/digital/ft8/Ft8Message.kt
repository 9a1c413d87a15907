/*
 * Converts FT8 text messages to and from a 10-byte payload holding 77 bits, where bits 5..3 of
 * byte 9 give the message type i3 and, for i3=0, n3 takes bit 0 of byte 8 and bits 7..6 of byte 9.
 * pack normalises the text and tries four encodings in order: the standard two-call layout, the
 * non-standard layout with one hashed call, the standard layout again with non-standard calls sent
 * as hashed <CALL>, and finally 13-character free text. unpack reads i3 and n3 and passes the
 * bytes to the matching decoder. Both directions use the charn/nchar character tables. When an
 * Ft8CallsignHashes is given, they record every callsign they handle so that later hashes can be
 * shown by name.
 */
package pl.ixnolix.qsoradar.digital.ft8

/** FT8 77-bit message packing and unpacking. */
object Ft8Message {

    /**
     * MAX22 is 2^22, the number of possible 22-bit hashes. In the 28-bit call field, values below
     * NTOKENS are tokens, the next MAX22 values are hashes, and values above those are packed base
     * calls.
     */
    private const val MAX22 = 4194304
    private const val NTOKENS = 2063592
    /**
     * Equals 18*18*10*10, the number of four-character grids. Larger values in the 15-bit grid
     * field stand for blank, RRR, RR73, 73 and signal reports.
     */
    private const val MAXGRID4 = 32400

    // Character tables used by charn/nchar
    private const val FULL = 0
    /**
     * Table sizes follow from charn: FULL has space, digits, letters and +-./? (42);
     * ALPHANUM_SPACE_SLASH has space, digits, letters and '/' (38); ALPHANUM_SPACE has 37,
     * LETTERS_SPACE 27, ALPHANUM 36 and NUMERIC 10.
     */
    private const val ALPHANUM_SPACE_SLASH = 1
    private const val ALPHANUM_SPACE = 2
    private const val LETTERS_SPACE = 3
    private const val ALPHANUM = 4
    private const val NUMERIC = 5

    /** Index in the given character table → character, or '_' when out of range. */
    private fun charn(value: Int, table: Int): Char {
        // Walks the segments in order (space, digits, letters, extras), skipping those the table
        // lacks and subtracting each size passed. For example, value 12 in ALPHANUM_SPACE becomes
        // 11 after the space and 1 after the digits, giving 'B'.
        var c = value
        if (table != ALPHANUM && table != NUMERIC) {
            if (c == 0) return ' '
            c--
        }
        if (table != LETTERS_SPACE) {
            if (c < 10) return '0' + c
            c -= 10
        }
        if (table != NUMERIC) {
            if (c < 26) return 'A' + c
            c -= 26
        }
        when (table) {
            FULL -> if (c < 5) return "+-./?"[c]
            ALPHANUM_SPACE_SLASH -> if (c == 0) return '/'
        }
        return '_'
    }

    /** Character → index in the given character table, or -1 when not present. */
    private fun nchar(c: Char, table: Int): Int {
        // Mirrors charn by adding up the sizes of the skipped segments, so nchar(charn(v, t), t)
        // == v for any in-range v. In ALPHANUM_SPACE_SLASH, '/' maps to 37.
        var n = 0
        if (table != ALPHANUM && table != NUMERIC) {
            if (c == ' ') return n
            n++
        }
        if (table != LETTERS_SPACE) {
            if (c in '0'..'9') return n + (c - '0')
            n += 10
        }
        if (table != NUMERIC) {
            if (c in 'A'..'Z') return n + (c - 'A')
            n += 26
        }
        when (table) {
            FULL -> {
                val i = "+-./?".indexOf(c)
                if (i >= 0) return n + i
            }
            ALPHANUM_SPACE_SLASH -> if (c == '/') return n
        }
        return -1
    }

    /** 22-bit callsign hash used for `<CALL>` placeholders. */
    fun hash22(callsign: String): Int? {
        // Reads the first 11 characters as base-38 digits, padding on the right with 0 (space), so
        // "K1ABC" and "K1ABC " hash alike. Characters past the eleventh are ignored, and any
        // character outside ALPHANUM_SPACE_SLASH gives null. 38^11 fits in a Long.
        var n58 = 0L
        for (i in 0 until 11) {
            val x = if (i < callsign.length) nchar(callsign[i], ALPHANUM_SPACE_SLASH) else 0
            if (x < 0) return null
            n58 *= 38L; n58 += x
        }
        // The product wraps modulo 2^64, and ushr 42 keeps its top 22 bits, so the result lies in
        // 0..4194303.
        return (((47055833459L * n58) ushr 42).toInt()) and 0x3FFFFF
    }

    /**
     * Records the call only when hashes is non-null. A null result means a character outside
     * ALPHANUM_SPACE_SLASH, and callers treat that as a packing failure.
     */
    private fun save(hashes: Ft8CallsignHashes?, callsign: String): Int? {
        val h = hash22(callsign) ?: return null
        hashes?.save(callsign, h)
        return h
    }

    /**
     * An unknown hash and a null table both render as "<...>".
     */
    private fun lookup(hashes: Ft8CallsignHashes?, n: Int, hashbits: Int): String =
        hashes?.lookup(n, hashbits)?.let { "<$it>" } ?: "<...>"

    // -------------------------------------------------------------- unpack

    fun unpack(payload: ByteArray, hashes: Ft8CallsignHashes? = null): String? {
        // The payload must have at least 10 bytes; only the first 10 are read.
        val p = IntArray(10) { payload[it].toInt() and 0xFF }
        val i3 = (p[9] ushr 3) and 0x7
        val n3 = (((p[8] shl 2) and 4) or ((p[9] ushr 6) and 3))
        return when {
            i3 == 0 && n3 == 0 -> unpackFreeText(p)
            // Type 0.5 returns its 71 bits as 18 hex digits; the first byte holds only 7 bits.
            i3 == 0 && n3 == 5 -> telemetry(p).joinToString("") { "%02X".format(it) }
            // Types 1 and 2 share one layout and differ only in whether the suffix bit means /R or
            // /P.
            i3 == 1 || i3 == 2 -> unpackStandard(p, i3, hashes)
            i3 == 4 -> unpackNonStandard(p, hashes)
            else -> null
        }
    }

    private fun unpackStandard(p: IntArray, i3: Int, hashes: Ft8CallsignHashes?): String? {
        // Two 29-bit fields, each a 28-bit call plus its suffix bit, are followed by the R flag
        // and a 15-bit grid value.
        val n29a = (p[0] shl 21) or (p[1] shl 13) or (p[2] shl 5) or ((p[3] ushr 3) and 31)
        val n29b = ((p[3] and 7) shl 26) or (p[4] shl 18) or (p[5] shl 10) or (p[6] shl 2) or ((p[7] ushr 6) and 3)
        val ir = (p[7] and 0x20) ushr 5
        val igrid4 = ((p[7] and 0x1F) shl 10) or (p[8] shl 2) or ((p[9] ushr 6) and 3)
        val callTo = unpack28(n29a ushr 1, n29a and 1, i3, hashes) ?: return null
        val callDe = unpack28(n29b ushr 1, n29b and 1, i3, hashes) ?: return null
        val extra = unpackGrid(igrid4, ir)
        // An empty piece, such as the blank grid value MAXGRID4+1, is dropped so that no double
        // space appears.
        return listOf(callTo, callDe, extra).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun unpackNonStandard(p: IntArray, hashes: Ft8CallsignHashes?): String? {
        // The layout is a 12-bit hash, a 58-bit base-38 call, then the flip bit, a 2-bit reply
        // code, the CQ bit and i3.
        val n12 = (p[0] shl 4) or (p[1] ushr 4)
        val n58 = ((p[1].toLong() and 15) shl 54) or (p[2].toLong() shl 46) or (p[3].toLong() shl 38) or
            (p[4].toLong() shl 30) or (p[5].toLong() shl 22) or (p[6].toLong() shl 14) or (p[7].toLong() shl 6) or
            (p[8].toLong() ushr 2)
        val iflip = (p[8] ushr 1) and 1
        val nrpt = ((p[8] and 1) shl 1) or ((p[9] ushr 7) and 1)
        val icq = (p[9] ushr 6) and 1
        val c58 = unpack58(n58, hashes)
        val h12 = lookup(hashes, n12, 12)
        // iflip=1 puts the fully spelled call first and the hashed call second.
        val (call1, call2) = if (iflip == 1) c58 to h12 else h12 to c58
        // packNonStandard sends CQ with iflip=0 and a zero hash, so call2 is the spelled call
        // here.
        if (icq == 1) return "CQ $call2"
        val extra = when (nrpt) { 1 -> "RRR"; 2 -> "RR73"; 3 -> "73"; else -> "" }
        return listOf(call1, call2, extra).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun telemetry(p: IntArray): IntArray {
        val b71 = IntArray(9)
        var carry = 0
        // Shifts bytes 0..8 right by one bit across byte boundaries. This drops bit 0 of byte 8,
        // which belongs to n3, and right-aligns the 71 data bits.
        for (i in 0..8) { b71[i] = (((carry shl 7) or (p[i] ushr 1)) and 0xFF); carry = p[i] and 1 }
        return b71
    }

    private fun unpackFreeText(p: IntArray): String {
        val b71 = telemetry(p)
        val c = CharArray(13)
        for (idx in 12 downTo 0) {
            var rem = 0
            // Each pass divides the big-endian 71-bit number by 42 and keeps the remainder as the
            // next character from the right. 42^13 < 2^71, so 13 digits cover the whole value.
            for (i in 0..8) { val t = rem * 256 + b71[i]; b71[i] = t / 42; rem = t % 42 }
            c[idx] = charn(rem, FULL)
        }
        // Padding is character index 0, which is a space, so trim removes it.
        return String(c).trim()
    }

    /**
     * n28 ranges: 0..2 are DE, QRZ and CQ; 3..1002 are CQ with three digits; 1003..532443 are CQ
     * with up to four letters in base 27; values up to NTOKENS give null; then come the 22-bit
     * hashes, then packed base calls.
     */
    private fun unpack28(n28In: Int, ip: Int, i3: Int, hashes: Ft8CallsignHashes?): String? {
        val call: String
        if (n28In < NTOKENS) {
            call = when {
                n28In == 0 -> "DE"
                n28In == 1 -> "QRZ"
                n28In == 2 -> "CQ"
                n28In <= 1002 -> "CQ " + "%03d".format(n28In - 3)
                n28In <= 532443 -> {
                    var n = n28In - 1003
                    val a = CharArray(4)
                    // For example, n28=1004 gives n=1. The digits 0,0,0,1 become "   A" in the
                    // letters-space table, which trims to "CQ A", matching parseCqModifier("A")+3.
                    for (i in 3 downTo 0) { a[i] = charn(n % 27, LETTERS_SPACE); n /= 27 }
                    "CQ " + String(a).trimStart()
                }
                else -> return null
            }
            return call
        }
        var n28 = n28In - NTOKENS
        if (n28 < MAX22) return lookup(hashes, n28, 22)
        n28 -= MAX22
        val c = CharArray(6)
        var n = n28
        // Peels digits from the right with radices 27,27,27,10,36,37, using the same tables
        // packBasecall uses for slots 5 down to 0.
        c[5] = charn(n % 27, LETTERS_SPACE); n /= 27
        c[4] = charn(n % 27, LETTERS_SPACE); n /= 27
        c[3] = charn(n % 27, LETTERS_SPACE); n /= 27
        c[2] = charn(n % 10, NUMERIC); n /= 10
        c[1] = charn(n % 36, ALPHANUM); n /= 36
        c[0] = charn(n % 37, ALPHANUM_SPACE)
        val full = String(c)
        val cs = when {
            // Reverses packBasecall, which stores a 3DA0 prefix as 3D0 and a 3X prefix as Q so
            // that the call fits in six slots.
            full.startsWith("3D0") && full[3] != ' ' -> "3DA0" + full.substring(3).trim()
            full[0] == 'Q' && full[1] in 'A'..'Z' -> "3X" + full.substring(1).trim()
            else -> full.trim()
        }
        if (cs.length < 3) return null
        // The suffix bit means /R when i3=1 and /P when i3=2.
        val suffixed = if (ip == 1) cs + when (i3) { 1 -> "/R"; 2 -> "/P"; else -> return null } else cs
        save(hashes, suffixed)
        return suffixed
    }

    private fun unpack58(n58In: Long, hashes: Ft8CallsignHashes?): String {
        val c = CharArray(11)
        var n = n58In
        // Reads 11 base-38 digits in ALPHANUM_SPACE_SLASH, most significant first; the leading
        // zeros become spaces that trim removes.
        for (i in 10 downTo 0) { c[i] = charn((n % 38L).toInt(), ALPHANUM_SPACE_SLASH); n /= 38L }
        val call = String(c).trim()
        // Only calls of three or more characters are recorded.
        if (call.length >= 3) save(hashes, call)
        return call
    }

    private fun unpackGrid(igrid4: Int, ir: Int): String {
        // For example, 17691 yields digits 1 and 9, then 176%18=14 ('O') and 9 ('J'), so it
        // decodes as "JO91", which is what packGrid produces for "JO91".
        if (igrid4 <= MAXGRID4) {
            var n = igrid4
            val d3 = '0' + n % 10; n /= 10
            val d2 = '0' + n % 10; n /= 10
            val l1 = 'A' + n % 18; n /= 18
            val l0 = 'A' + n % 18
            return (if (ir > 0) "R " else "") + "$l0$l1$d2$d3"
        }
        // Reports are stored as dB+35 above MAXGRID4, so -10 comes back as "-10". "%+03d" always
        // prints a sign and two digits, so +5 prints as "+05".
        return when (val irpt = igrid4 - MAXGRID4) {
            1 -> ""
            2 -> "RRR"
            3 -> "RR73"
            4 -> "73"
            else -> (if (ir > 0) "R" else "") + "%+03d".format(irpt - 35)
        }
    }

    // ---------------------------------------------------------------- pack

    fun pack(text: String, hashes: Ft8CallsignHashes? = null): ByteArray? {
        // Upper-casing and collapsing runs of spaces let "cq  dx k1abc" split into CQ, DX and
        // K1ABC.
        val msg = text.trim().uppercase().replace(Regex(" +"), " ")
        val w = msg.split(' ')
        val callTo: String
        val callDe: String
        val extra: String
        // A CQ modifier word is kept in callTo only when a call follows it (three or more words);
        // otherwise the second word is the call.
        if (w[0] == "CQ" && w.size >= 2) {
            callTo = if (w.size >= 3 && parseCqModifier(w[1]) >= 0) "CQ ${w[1]}" else "CQ"
            val rest = w.drop(if (callTo == "CQ") 1 else 2)
            callDe = rest.getOrNull(0) ?: return packFreeText(msg)
            extra = rest.getOrNull(1) ?: ""
            // More than a call and one extra word after the CQ part cannot be sent in a structured
            // layout.
            if (rest.size > 2) return packFreeText(msg)
        } else if (w.size in 2..3) {
            callTo = w[0]; callDe = w[1]; extra = w.getOrNull(2) ?: ""
        } else if (w.size == 4 && w[2] == "R" && isReport(w[3])) {
            // "CALLTO CALLDE R-05" → fold the R into the grid token
            return pack("${w[0]} ${w[1]} R${w[3]}", hashes)
        } else return packFreeText(msg)
        // The standard layout is tried first, so two standard calls never go out with i3=4.
        packStandard(callTo, callDe, extra, hashes)?.let { return it }
        packNonStandard(callTo, callDe, extra, hashes)?.let { return it }
        // CQ messages skip the hashed retry and fall through to free text.
        if (w[0] != "CQ") {
            // Retry with the non-standard call(s) sent as hashed <CALL>
            val stdTo = isStandardCall(callTo)
            val stdDe = isStandardCall(callDe)
            if (!stdTo || !stdDe) {
                // The call's own angle brackets are stripped before new ones are added, so they
                // are never doubled.
                val to = if (stdTo) callTo else "<" + callTo.trim('<', '>') + ">"
                val de = if (stdDe) callDe else "<" + callDe.trim('<', '>') + ">"
                packStandard(to, de, extra, hashes)?.let { return it }
            }
        }
        // Returns null when the text is longer than 13 characters or has a character outside FULL.
        return packFreeText(msg)
    }

    /**
     * A mandatory sign followed by one or two digits, such as "-05" or "+7", of at least -30 dB:
     * lower values would fall on the blank, RRR, RR73 and 73 codes or the grid range.
     */
    private val reportPattern = Regex("[+-]\\d{1,2}")
    private fun isReport(s: String) = reportPattern.matches(s) && s.toInt() >= -30

    /**
     * Bracketed calls count as standard because pack28 sends them as a 22-bit hash.
     */
    private fun isStandardCall(call: String): Boolean =
        call.startsWith("<") || packBasecall(call.removeSuffix("/P").removeSuffix("/R")) >= 0

    /** CQ modifier: 3 digits → 0..999; 1-4 uppercase letters → base-27 (A=1) + 1000; other → -1. */
    private fun parseCqModifier(s: String): Int {
        // The digit form is checked first, so "123" gives 123. For letters, "DX" gives 27*4+24 =
        // 132, plus 1000, which is 1132.
        if (s.length == 3 && s.all { it.isDigit() }) return s.toInt()
        if (s.length !in 1..4 || !s.all { it in 'A'..'Z' }) return -1
        var m = 0
        for (ch in s) { m = 27 * m + (ch - 'A' + 1) }
        return 1000 + m
    }

    /** Packs a standard base callsign into its position-constrained value, or -1. */
    private fun packBasecall(call: String): Int {
        // Aligns the call so that its digit lands in slot 2. A digit at index 2 stays in place; a
        // digit at index 1 shifts the call one slot right, so "K1ABC" becomes " K1ABC" and packs
        // to 3957069.
        // The call[2] check below needs at least three characters.
        if (call.length <= 2) return -1
        val c6 = CharArray(6) { ' ' }
        if (call.startsWith("3DA0") && call.length in 5..7) {
            "3D0".toCharArray().copyInto(c6, 0); call.substring(4).toCharArray().copyInto(c6, 3)
        } else if (call.startsWith("3X") && call[2] in 'A'..'Z' && call.length <= 7) {
            c6[0] = 'Q'; call.substring(2).toCharArray().copyInto(c6, 1)
        } else if (call[2].isDigit() && call.length <= 6) {
            call.toCharArray().copyInto(c6, 0)
        } else if (call[1].isDigit() && call.length <= 5) {
            call.toCharArray().copyInto(c6, 1)
        } else return -1
        val idx = intArrayOf(
            nchar(c6[0], ALPHANUM_SPACE), nchar(c6[1], ALPHANUM), nchar(c6[2], NUMERIC),
            nchar(c6[3], LETTERS_SPACE), nchar(c6[4], LETTERS_SPACE), nchar(c6[5], LETTERS_SPACE),
        )
        // A character outside its slot's table rejects the call, for example a letter in slot 2 or
        // a digit in the last three slots.
        if (idx.any { it < 0 }) return -1
        return ((((idx[0] * 36 + idx[1]) * 10 + idx[2]) * 27 + idx[3]) * 27 + idx[4]) * 27 + idx[5]
    }

    /**
     * Returns n28 or -1 and reports the /P or /R flag through the one-element ip array. Its value
     * ranges are those unpack28 decodes.
     */
    private fun pack28(call: String, hashes: Ft8CallsignHashes?, ip: IntArray): Int {
        ip[0] = 0
        if (call == "CQ") return 2
        if (call == "DE") return 0
        if (call == "QRZ") return 1
        if (call.startsWith("CQ ")) {
            val m = parseCqModifier(call.substring(3)); return if (m < 0) -1 else 3 + m
        }
        if (call.startsWith("<") && call.endsWith(">")) {
            val inner = call.substring(1, call.length - 1)
            // A bracketed call is sent only as its 22-bit hash, offset past the tokens.
            return (save(hashes, inner) ?: return -1) + NTOKENS
        }
        var base = call
        if (call.endsWith("/P") || call.endsWith("/R")) { ip[0] = 1; base = call.dropLast(2) }
        val n28 = packBasecall(base)
        if (n28 >= 0) {
            // Register the full callsign (including /P or /R) in the hash table.
            return if (save(hashes, call) != null) NTOKENS + MAX22 + n28 else -1
        }
        if (call.length in 3..11) {
            val h = save(hashes, call) ?: return -1
            // Clears the flag that may have been set above, because the hash already covers the
            // whole call including its suffix.
            ip[0] = 0
            return NTOKENS + h // non-standard → hashed, rendered <CALL>
        }
        return -1
    }

    /**
     * Returns the 15-bit grid value, with bit 15 set for an "R" report, or -1 when the extra is
     * not recognised.
     */
    private fun packGrid(extra: String): Int = when {
        extra.isEmpty() -> MAXGRID4 + 1
        extra == "RRR" -> MAXGRID4 + 2
        extra == "RR73" -> MAXGRID4 + 3
        extra == "73" -> MAXGRID4 + 4
        Regex("[A-R]{2}\\d{2}").matches(extra) ->
            ((((extra[0] - 'A') * 18 + (extra[1] - 'A')) * 10 + (extra[2] - '0')) * 10 + (extra[3] - '0'))
        extra.startsWith("R") && isReport(extra.substring(1)) ->
            (0x8000 or (MAXGRID4 + 35 + extra.substring(1).toInt()))
        isReport(extra) -> (MAXGRID4 + 35 + extra.toInt())
        else -> -1
    }

    private fun packStandard(callTo: String, callDe: String, extra: String, hashes: Ft8CallsignHashes?): ByteArray? {
        val ipa = IntArray(1); val ipb = IntArray(1)
        // Only the calls are checked here; pack28 still rejects a bad CQ modifier.
        if (!callTo.startsWith("CQ") && callTo != "DE" && callTo != "QRZ" && !isStandardCall(callTo)) return null
        if (!isStandardCall(callDe)) return null
        val n28a = pack28(callTo, hashes, ipa); val n28b = pack28(callDe, hashes, ipb)
        if (n28a < 0 || n28b < 0) return null
        var i3 = 1
        // /P selects i3=2. A /P on one call and an /R on the other cannot share one i3, so that
        // mix is rejected.
        if (callTo.endsWith("/P") || callDe.endsWith("/P")) { i3 = 2; if (callTo.endsWith("/R") || callDe.endsWith("/R")) return null }
        val packed = packGrid(extra); if (packed < 0) return null
        val ir = (packed and 0x8000) ushr 15; val igrid4 = packed and 0x7FFF
        val n29a = (n28a shl 1) or ipa[0]; val n29b = (n28b shl 1) or ipb[0]
        val p = IntArray(10)
        // Bytes are written with unmasked high bits; toByte keeps only the low 8 bits of each, so
        // shifts such as n29a shl 3 need no mask.
        p[0] = n29a ushr 21; p[1] = n29a ushr 13; p[2] = n29a ushr 5; p[3] = (n29a shl 3) or (n29b ushr 26)
        p[4] = n29b ushr 18; p[5] = n29b ushr 10; p[6] = n29b ushr 2
        p[7] = (n29b shl 6) or (ir shl 5) or (igrid4 ushr 10); p[8] = igrid4 ushr 2
        p[9] = (igrid4 shl 6) or (i3 shl 3)
        return ByteArray(10) { p[it].toByte() }
    }

    /**
     * Spells one call in full as up to 11 base-38 characters and sends the other as a 12-bit hash.
     */
    private fun packNonStandard(callTo: String, callDe: String, extra: String, hashes: Ft8CallsignHashes?): ByteArray? {
        val icq = if (callTo == "CQ" || callTo.startsWith("CQ ")) 1 else 0
        if (icq == 0 && callTo.length < 3) return null
        if (callDe.length < 3) return null
        val h12: Int; var c58: String; var iflip: Int
        if (icq == 1) { iflip = 0; h12 = 0; c58 = callDe } else {
            // Brackets decide which call is hashed; without them, the standard call is hashed when
            // the other call is not.
            iflip = if (callDe.startsWith("<") && callDe.endsWith(">")) 1
                else if (callTo.startsWith("<") && callTo.endsWith(">")) 0
                else if (isStandardCall(callDe) && !isStandardCall(callTo)) 1 else 0
            val h22 = save(hashes, if (iflip == 1) callDe.removePrefix("<").removeSuffix(">") else callTo.removePrefix("<").removeSuffix(">")) ?: return null
            // The 12-bit hash is the top 12 bits of the 22-bit hash.
            h12 = h22 ushr 10
            c58 = if (iflip == 1) callTo else callDe
        }
        c58 = c58.removePrefix("<").removeSuffix(">")
        if (c58.length > 11) return null
        var n58 = 0L
        // Characters are read most significant first with no padding, so a short call behaves as
        // if led by spaces, which unpack58 trims.
        for (ch in c58) { val x = nchar(ch, ALPHANUM_SPACE_SLASH); if (x < 0) return null; n58 = n58 * 38L + x }
        save(hashes, c58) ?: return null
        // Grids and signal reports have no code in this layout, so an extra like that makes it
        // fail.
        val nrpt = if (icq == 0) when (extra) { "" -> 0; "RRR" -> 1; "RR73" -> 2; "73" -> 3; else -> return null } else 0
        val i3 = 4
        val p = IntArray(10)
        p[0] = h12 ushr 4
        p[1] = (h12 shl 4) or ((n58 ushr 54).toInt())
        p[2] = (n58 ushr 46).toInt(); p[3] = (n58 ushr 38).toInt(); p[4] = (n58 ushr 30).toInt()
        p[5] = (n58 ushr 22).toInt(); p[6] = (n58 ushr 14).toInt(); p[7] = (n58 ushr 6).toInt()
        // Byte 8 takes n58's low 6 bits shifted up by two; the flip bit and the high bit of nrpt
        // fill its lowest two bits.
        p[8] = ((n58 shl 2).toInt()) or (iflip shl 1) or (nrpt ushr 1)
        p[9] = (nrpt shl 7) or (icq shl 6) or (i3 shl 3)
        return ByteArray(10) { p[it].toByte() }
    }

    private fun packFreeText(text: String): ByteArray? {
        if (text.length > 13) return null
        val b71 = IntArray(9)
        // Pads the text to 13 characters and builds a base-42 number: each step multiplies the
        // 9-byte big-endian array by 42 and adds the next character's code.
        for (idx in 0..12) {
            val c = if (idx < text.length) text[idx] else ' '
            val cid = nchar(c, FULL); if (cid < 0) return null
            var rem = cid
            for (i in 8 downTo 0) { val t = b71[i] * 42 + rem; b71[i] = t and 0xFF; rem = t shr 8 }
        }
        val p = IntArray(10)
        var carry = 0
        // Shifts bytes 0..8 left by one bit, the inverse of telemetry. carry carries the top bit
        // of byte i+1 into byte i.
        for (i in 8 downTo 0) { p[i] = ((b71[i] shl 1) or (carry ushr 7)) and 0xFF; carry = b71[i] and 0x80 }
        // n3=0, i3=0 → bits already 0 → byte9 = 0
        return ByteArray(10) { p[it].toByte() }
    }
}
