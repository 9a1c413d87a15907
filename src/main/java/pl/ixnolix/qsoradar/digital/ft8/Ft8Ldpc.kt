/*
 * Decodes the 174-bit FT8 LDPC code from soft bit values by passing messages between bits and
 * checks. Each of the 174 bits sits in three checks (MN), and each of the 83 checks covers up to
 * seven bits (NM, with counts in NUM_ROWS); both tables hold 1-based indices. check counts the
 * unsatisfied checks of a hard decision, and bpDecode calls it every iteration so it can stop once
 * all checks pass.
 */
package pl.ixnolix.qsoradar.digital.ft8

/** Sum-product belief propagation with fast tanh/atanh rational approximations
 * (tanh clamped at |x| = 4.97). */
object Ft8Ldpc {

    /**
     * Each check XORs the 0/1 values of its bits, so a valid codeword returns 0.
     */
    fun check(codeword: IntArray): Int {
        var errors = 0
        for (m in 0 until 83) {
            var x = 0
            for (i in 0 until Ft8Constants.NUM_ROWS[m]) {
                x = x xor codeword[Ft8Constants.NM[m][i] - 1]
            }
            if (x != 0) errors++
        }
        return errors
    }

    /**
     * Sum-product BP in log-likelihood form.
     * Returns the number of parity errors of the best hard decision reached across
     * all iterations (0 = converged); [plain] receives the last hard decision.
     */
    fun bpDecode(codeword: FloatArray, maxIterations: Int, plain: IntArray): Int {
        // tov holds three check-to-bit messages per bit and toc the bit-to-check messages per
        // check. Both start at zero, so the first decision uses the channel values alone.
        val tov = Array(174) { FloatArray(3) }
        val toc = Array(83) { FloatArray(7) }
        var minErrors = 83
        for (iter in 0 until maxIterations) {
            // tentative hard decision + total log-ratio per bit
            var plainSum = 0
            for (n in 0 until 174) {
                val totalLr = codeword[n] + tov[n][0] + tov[n][1] + tov[n][2]
                // A positive log-ratio decides bit 1.
                plain[n] = if (totalLr > 0) 1 else 0
                plainSum += plain[n]
            }
            if (plainSum == 0) break // all-zero decision: not a real codeword
            val errors = check(plain)
            // Only the error count of the best decision is kept, while plain is overwritten every
            // iteration, so on return plain may not be that decision. The result is 83 if
            // maxIterations is 0 or the first decision is all zero.
            if (errors < minErrors) {
                minErrors = errors
                if (errors == 0) return minErrors
            }
            // bit-to-check messages
            for (m in 0 until 83) {
                for (nIdx in 0 until Ft8Constants.NUM_ROWS[m]) {
                    val n = Ft8Constants.NM[m][nIdx] - 1
                    var tnm = codeword[n]
                    for (mIdx in 0 until 3) {
                        // A bit's message to check m adds only the messages from its other two
                        // checks, leaving out m's own.
                        if (Ft8Constants.MN[n][mIdx] - 1 != m) tnm += tov[n][mIdx]
                    }
                    toc[m][nIdx] = fastTanh(-tnm / 2)
                }
            }
            // check-to-bit messages
            for (n in 0 until 174) {
                for (mIdx in 0 until 3) {
                    val m = Ft8Constants.MN[n][mIdx] - 1
                    var tmn = 1.0f
                    for (nIdx in 0 until Ft8Constants.NUM_ROWS[m]) {
                        if (Ft8Constants.NM[m][nIdx] - 1 != n) tmn *= toc[m][nIdx]
                    }
                    // Product over the check's other bits. fastAtanh stays finite at ±1, where the
                    // denominator is 945 − 1050 + 225 = 120, so a product of saturated ±1 values
                    // gives a bounded message.
                    tov[n][mIdx] = -2 * fastAtanh(tmn)
                }
            }
        }
        return minErrors
    }

    private fun fastTanh(x: Float): Float {
        // Beyond ±4.97 the result saturates to exactly ±1.
        if (x < -4.97f) return -1.0f
        if (x > 4.97f) return 1.0f
        val x2 = x * x
        return x * (945.0f + x2 * (105.0f + x2)) / (945.0f + x2 * (420.0f + x2 * 15.0f))
    }

    private fun fastAtanh(x: Float): Float {
        val x2 = x * x
        return x * (945.0f + x2 * (-735.0f + x2 * 64.0f)) / (945.0f + x2 * (-1050.0f + x2 * 225.0f))
    }
}
