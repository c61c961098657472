/*
 * Removes repeated search results from a list and keeps the first occurrence of each. dedupe
 * builds a URL key with normalizeUrl and, for places, also a title-and-snippet signature. For
 * other non-media kinds it compares titleTokens sets against earlier ones with jaccard. Both seen
 * collections are mutated in place, so passing the same ones to later calls extends deduplication
 * across batches.
 */
package com.norletia.pro.search.engine

import java.net.URI

object Dedupe {

    /**
     * Matched case-insensitively against the parameter name only, the part before '=', so both
     * utm_source and UTM_Medium are dropped.
     */
    private val TRACKING = Regex(
        "^(utm_.*|fbclid|gclid|ref|ref_src|igshid|si|feature|spm|cmpid|ocid)$",
        RegexOption.IGNORE_CASE,
    )

    fun normalizeUrl(url: String): String {
        return try {
            val u = URI(url.trim())
            val host = (u.host ?: "").lowercase()
                .removePrefix("")
                .removePrefix("")
                .removePrefix("mobile.")
            val path = (u.rawPath ?: "").trimEnd(*charArrayOf())
            val pathN = if (path.isEmpty()) "" else path
            // Drop blank and tracking parameters, then sort so equivalent queries compare equal
            val query = (u.rawQuery ?: "").split(*charArrayOf())
                .filter { it.isNotBlank() && !TRACKING.matches(it.substringBefore('=')) }
                .sorted()
                .joinToString("&")
            // Scheme and fragment are never included, so the http and https forms of a page
            // produce the same key.
            host + pathN + if (query.isNotEmpty()) "?$query" else ""
        } catch (_: Exception) {
            // Strings that URI cannot parse still get a key, only trimmed and lowercased.
            url.trim().lowercase()
        }
    }

    // Short tokens are kept only when they contain a digit
    fun titleTokens(t: String): Set<String> =
        t.lowercase().replace(Regex(""), "")
            .split(Regex(""))
            .filter { it.length > 2 || it.any { c -> c.isDigit() } }
            .toSet()

    fun jaccard(a: Set<String>, b: Set<String>): Double {
        // Either side empty yields 0.0, which also avoids dividing by a zero union.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.count { it in b }
        val uni = a.size + b.size - inter
        return inter.toDouble() / uni
    }

    fun dedupe(
        items: List<AResult>,
        seenKeys: MutableSet<String> = HashSet(),
        seenTitles: MutableList<Set<String>> = ArrayList(),
    ): List<AResult> {
        val out = ArrayList<AResult>()
        for (item in items) {
            // Images are keyed by their image address when present, so one picture found on
            // different pages collapses to one result.
            val keyBasis = if (item.kind == ResultKind.IMAGE) item.image ?: item.url else item.url
            val key = normalizeUrl(keyBasis)
            // add returns false when the key is already present, so this line both tests and
            // records the key.
            if (key.isBlank() || !seenKeys.add(key)) continue

            if (item.kind == ResultKind.PLACE) {
                // Places must also be unique by lowercased title plus the first 40 snippet
                // characters, kept in the same seenKeys set.
                val sig = "place|" + item.title.lowercase().trim() + "|" + item.snippet.lowercase().take(40)
                if (!seenKeys.add(sig)) continue
            }

            val isMediaOrLink =
                item.kind == ResultKind.IMAGE || item.kind == ResultKind.PLACE || item.kind == ResultKind.STORE_LINK
            if (!isMediaOrLink) {
                val toks = if (item.kind == ResultKind.PRODUCT)
                    titleTokens(item.title) + ("store:" + item.source.lowercase())
                else titleTokens(item.title)
                // Sets under four tokens are never treated as fuzzy duplicates, but they are still
                // recorded below.
                if (toks.size >= 4) {
                    var isDup = false
                    // A 6-token set wholly inside an earlier 7-token set scores 6/7 ≈ 0.857 and is
                    // dropped, while two 10-token sets sharing 9 score 9/11 ≈ 0.82 and are kept.
                    for (seen in seenTitles) if (jaccard(seen, toks) >= 0.85) { isDup = true; break }
                    if (isDup) continue
                }
                seenTitles.add(toks)
            }
            out.add(item.copy(duplicateKey = key))
        }
        return out
    }
}
