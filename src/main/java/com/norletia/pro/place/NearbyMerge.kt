package com.norletia.pro.place

/**
 * Dedup + field-fill merge of provider results.
 */
object NearbyMerge {

    const val SAME_M = 150.0

    /** Normalize a name for matching: lowercase, drop category/generic words
     *  and every non-alphanumeric character (spaces included). */
    fun norm(s: String): String {
        var t = s.lowercase()
        // Generic words are replaced with spaces so the \b boundaries still match. The filter then
        // removes the spaces, so "City Hospital" becomes "city".
        t = t.replace(Regex("\\b(the|hospital|clinic|police|station|thana|pharmacy|medical|petrol|pump|fuel|garage)\\b"), " ")
        t = t.filter { it.isLetterOrDigit() }
        return t
    }

    fun same(a: Overpass.Poi, b: Overpass.Poi): Boolean {
        val d = Overpass.distance(a.lat, a.lon, b.lat, b.lon)
        if (d > SAME_M) return false
        val na = norm(a.name)
        val nb = norm(b.name)
        // Names made only of generic words, such as "Police Station", fall back to
        // case-insensitive full-name equality.
        if (na.isEmpty() || nb.isEmpty()) return a.name.equals(b.name, ignoreCase = true)
        // Containment counts only when both names have at least 4 characters.
        return na == nb || (minOf(na.length, nb.length) >= 4 && (na.contains(nb) || nb.contains(na)))
    }

    /** Merge [second] into [first] (first ranks higher). Returns the merged
     *  list, sorted by distance. Identity of distinct POIs is preserved. */
    fun merge(first: List<Overpass.Poi>, second: List<Overpass.Poi>): List<Overpass.Poi> {
        val used = HashSet<Int>()
        val out = ArrayList<Overpass.Poi>()
        for (pa in first) {
            var match = -1
            for (i in second.indices) {
                // Each entry of second merges into at most one entry of first, and the first
                // unused match wins.
                if (i in used) continue
                if (same(pa, second[i])) { match = i; break }
            }
            if (match == -1) {
                out.add(pa)
            } else {
                used.add(match)
                val pb = second[match]
                // A's identity wins; fill A's blanks from B.
                out.add(pa.copy(
                    phone = if (pa.phone.isBlank()) pb.phone else pa.phone,
                    hours = if (pa.hours.isBlank()) pb.hours else pa.hours,
                    website = if (pa.website.isBlank()) pb.website else pa.website,
                    source = "${pa.source}+${pb.source}",
                ))
            }
        }
        // Unmatched entries from second are appended, so nothing from either list is dropped.
        for (i in second.indices) if (i !in used) out.add(second[i])
        return Overpass.sortByDistance(out)
    }
}
