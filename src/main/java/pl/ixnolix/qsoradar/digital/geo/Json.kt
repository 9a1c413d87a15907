/*
 * Parses JSON text into plain Kotlin values through Gson: objects become Map<String, Any?>, arrays
 * Lists, numbers Doubles, strings Strings. Malformed text throws.
 */
package pl.ixnolix.qsoradar.digital.geo

import com.google.gson.GsonBuilder
import com.google.gson.Strictness

/** JSON reader for the space-weather answers. */
object Json {
    private val gson = GsonBuilder().setStrictness(Strictness.STRICT).create()

    fun parse(text: String): Any? = gson.fromJson(text, Any::class.java)
}
