/*
 * Extracts numeric claims from result titles and snippets and flags attributes whose values differ
 * between sources. claimsIn runs each UNITS pattern once over a text and turns the first match
 * into a Claim using parseNumber. conflicts builds a title-plus-snippet text for every result and
 * groups the claims by attribute, then by lowercased source name, keeping one claim per source. An
 * attribute becomes a Conflict only when at least two sources report it and their spread, relative
 * to the largest value, exceeds the tolerance.
 */
package com.norletia.pro.search.engine

import java.util.Locale

/**
 * Compare Sources: when two or more of the fetched sources state the same
 * NUMBER for an attribute differently (specs, prices, population, casualty
 * counts...), surface that as a conflict.
 */
object CompareSources {

    /**
     * The value field holds the parsed number used for comparison. The display field holds the
     * trimmed matched text shown to the user.
     */
    data class Claim(val attribute: String, val value: Double, val display: String, val source: String, val url: String)
    data class Conflict(val attribute: String, val claims: List<Claim>) {
        /**
         * This compares display strings, not numbers, so "5000mAh" and "5000 mAh" count as two
         * distinct values.
         */
        val distinctValues get() = claims.map { it.display }.distinct()
    }

    // attribute -> pattern capturing the number
    private val UNITS: List<Pair<Regex, String>> = listOf(
        Regex("""(?i)(\d{1,3}(?:[,.]\d{3})+|\d+(?:\.\d+)?)\s?mah\b""") to "Battery (mAh)",
        Regex("""(?i)(\d+(?:\.\d+)?)\s?mp\b""") to "Camera (MP)",
        Regex("""(?i)(\d+(?:\.\d+)?)\s?hz\b""") to "Refresh rate (Hz)",
        Regex("""(?i)(\d+(?:\.\d+)?)\s?(?:w|watt)\s+(?:fast\s+)?charg""") to "Charging (W)",
        Regex("""(?i)(\d+(?:\.\d+)?)\s?(?:-|\s)?(?:inch|inches|")\s""") to "Display (inch)",
        Regex("""(?i)(\d+)\s?gb\s+ram\b""") to "RAM (GB)",
        Regex("""(?i)(\d+)\s?(?:gb|tb)\s+(?:storage|rom|internal)""") to "Storage",
        Regex("""(?i)(\d+(?:\.\d+)?)\s?(?:kg)\b""") to "Weight (kg)",
        Regex("""(?i)(\d+(?:\.\d+)?)\s?(?:grams|g)\s+(?:weight|heavy)""") to "Weight (g)",
        Regex("""(?i)(?:population|inhabitants)\D{0,20}(\d{1,3}(?:[,.]\d{3})+|\d+(?:\.\d+)?\s?(?:million|billion))""") to "Population",
        Regex("""(?i)(?:died|death toll|killed)\D{0,15}(\d{1,3}(?:,\d{3})+|\d+)""") to "Deaths reported",
        Regex("""(?i)(?:₹|rs\.?|inr)\s?(\d{1,3}(?:,\d{2,3})+|\d+)""") to "Price (₹)",
        Regex("""(?i)\$\s?(\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?)""") to "Price ($)",
    )

    fun parseNumber(raw: String): Double? {
        var s = raw.lowercase().trim()
        // Scale words set the multiplier before letters are stripped. For example, "1.2 million"
        // becomes "1.2", which fails the thousands test, and gives 1.2 × 1e6 = 1200000.
        var mult = if (s.contains("billion")) 1e9 else if (s.contains("million")) 1e6 else 1.0
        s = s.replace("[^0-9.,]".toRegex(), "")
        // If every separator is followed by exactly three digits, the separators are
        // THOUSANDS separators (1.234.567 -> 1234567). Otherwise only commas are dropped.
        s = if (Regex("""^\d{1,3}([,.]\d{3})+$""").matches(s)) s.replace(",", "").replace(".", "")
            else s.replace(",", "")
        return s.toDoubleOrNull()?.times(mult)
    }

    fun claimsIn(text: String, source: String, url: String): List<Claim> {
        val out = mutableListOf<Claim>()
        for ((re, attr) in UNITS) {
            // Only the first match of each pattern counts, so later mentions in the same text are
            // ignored.
            val m = re.find(text) ?: continue
            val v = parseNumber(m.groupValues[1]) ?: continue
            // Zero values are dropped, so every stored claim is positive.
            if (v > 0) out += Claim(attr, v, m.value.trim(), source, url)
        }
        return out
    }

    /** Find attributes where distinct sources disagree by > tolerance. */
    fun conflicts(results: List<AResult>, tolerance: Double = 0.02): List<Conflict> {
        val byAttr = mutableMapOf<String, MutableMap<String, Claim>>() // attribute -> source -> claim
        for (r in results) {
            // Lowercasing merges case variants of a source name into one key, while the claim
            // keeps the original spelling.
            val src = Fusion.sourceName(r).lowercase()
            val blob = "${r.title} . ${r.snippet}"
            for (c in claimsIn(blob, Fusion.sourceName(r), r.url)) {
                // The first claim from a source, in results order, wins and later ones are
                // ignored.
                byAttr.getOrPut(c.attribute) { mutableMapOf() }.putIfAbsent(src, c) // one per source
            }
        }
        val out = mutableListOf<Conflict>()
        for ((attr, perSource) in byAttr) {
            val vs = perSource.values.toList()
            if (vs.size < 2) continue
            val min = vs.minOf { it.value }; val max = vs.maxOf { it.value }
            if (min <= 0) continue
            // Example: 4500 and 5000 give 500/5000 = 0.1, which exceeds 0.02, so this is a
            // conflict. 4950 and 5000 give 0.01, which is not a conflict.
            val rel = (max - min) / max
            if (rel > tolerance) out += Conflict(attr, vs)
        }
        return out
    }
}
