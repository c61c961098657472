/*
 * Turns a bundled JSON asset into a per-country table of emergency numbers and answers lookups
 * from it. load reads and parses the asset once and caches the map in a volatile field, so later
 * calls skip the asset read. parse keys each entry by its uppercased country code. forCountry
 * looks up a code in whichever map it is given and builds a 112 fallback when the code is absent.
 */
package com.norletia.pro.place

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * Offline emergency-number lookup, read from the bundled asset
 * `assets/place/emergency_numbers.json`.
 */
object Emergency {

    data class Numbers(
        val cc: String,
        val country: String,
        val police: String,
        val ambulance: String,
        val fire: String,
        val general: String,
        val note: String = "",
    )

    /**
     * Null until the first successful load; a failed read leaves it null, so the next call tries
     * again.
     */
    @Volatile private var table: Map<String, Numbers>? = null

    // ── Parsing ──────────────────────────────────────────────────────────────

    fun parse(json: String): Map<String, Numbers> {
        val out = HashMap<String, Numbers>()
        val countries = JSONObject(json).optJSONObject("countries") ?: return out
        for (cc in countries.keys()) {
            val n = countries.optJSONObject(cc) ?: continue
            // Codes that differ only in case collapse to one key here, and the one iterated later
            // wins.
            out[cc.uppercase(Locale.US)] = Numbers(
                cc = cc.uppercase(Locale.US),
                country = n.optString("n"),
                police = n.optString("p"),
                ambulance = n.optString("a"),
                fire = n.optString("f"),
                general = n.optString("g"),
                note = n.optString("x"),
            )
        }
        return out
    }

    /** Loads + caches the bundled numbers. Empty map if the asset is missing or unreadable. */
    fun load(ctx: Context): Map<String, Numbers> {
        table?.let { return it }
        return try {
            val json = ctx.assets.open("place/emergency_numbers.json")
                .bufferedReader().use { it.readText() }
            parse(json).also { table = it }
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    /** Numbers for a country code; unknown codes fall back to 112. */
    fun forCountry(t: Map<String, Numbers>, cc: String?): Numbers {
        // Uppercasing lets input like "de" match the uppercase keys that parse stores.
        val code = cc.orEmpty().uppercase(Locale.US)
        return t[code] ?: Numbers(
            cc = code,
            country = "",
            police = "112",
            ambulance = "112",
            fire = "112",
            general = "112",
            note = "Country not known — 112 works on most mobile networks.",
        )
    }
}
