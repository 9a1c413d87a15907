/*
 * Keeps recently seen callsigns with their 22-bit hashes, so truncated hashes in later messages
 * can be turned back into calls. save() records sightings, lookup() resolves a hash by comparing
 * top bits, and age() must run once per slot to expire entries. Every method locks the object.
 */
package pl.ixnolix.qsoradar.digital.ft8

/**
 * Callsign-hash table for FT8 messages: non-standard calls are sent as hashes,
 * so decoding `<HASH> ...` needs the mapping learned earlier. Entries age out
 * after [maxAgeSlots] calls to [age] without being seen again. Thread-safe.
 *
 * The lookup scans every stored entry rather than maintaining a reverse index.
 */
class Ft8CallsignHashes(private val maxAgeSlots: Int = 40) {

    private class Entry(val callsign: String, val n22: Int, var age: Int)

    private val entries = HashMap<String, Entry>()

    /** Store (or refresh) an observed callsign → 22-bit hash mapping. */
    @Synchronized
    fun save(callsign: String, n22: Int) {
        /**
         * An existing entry keeps its original n22; only its age resets to 0.
         */
        entries.getOrPut(callsign) { Entry(callsign, n22, 0) }.age = 0
    }

    /**
     * Resolve a [bits]-bit [hash] to a stored callsign (null on a cache miss).
     * When several calls share the truncated hash, prefer the most recently
     * sighted one.
     */
    @Synchronized
    fun lookup(hash: Int, bits: Int): String? {
        // Only the top bits are compared: for a 12-bit hash, n22 is shifted right by 10.
        val shift = 22 - bits
        return entries.values
            .filter { (it.n22 ushr shift) == hash }
            .minByOrNull { it.age }
            ?.callsign
    }

    /** Call once per decode slot: non-sighted calls age; stale ones drop out. */
    @Synchronized
    fun age() {
        val it = entries.values.iterator()
        while (it.hasNext()) {
            val e = it.next()
            e.age++
            if (e.age > maxAgeSlots) it.remove()
        }
    }

    val size: Int @Synchronized get() = entries.size
}
