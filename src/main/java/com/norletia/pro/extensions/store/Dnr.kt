package com.norletia.pro.extensions.store

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * DeclarativeNetRequest engine.
 *
 * Parses DNR rules and decides per request whether to block, best-effort
 * matching urlFilter / regexFilter semantics.
 */
object Dnr {

    /**
     * Parses a JSON array of DNR rules; rules with an unsupported action type
     * or that fail to parse are skipped.
     */
    fun parse(json: String): List<DnrRule> {
        // Malformed top-level JSON throws out of parse. Only per-rule errors are swallowed below.
        val arr = JSONArray(json)
        val out = ArrayList<DnrRule>()
        for (i in 0 until arr.length()) {
            val rule = runCatching parse@{
                val o = arr.getJSONObject(i)
                val cond = o.optJSONObject("condition") ?: JSONObject()
                val action = o.optJSONObject("action")
                val type = action?.optString("type").orEmpty()
                // Any other action type drops the rule. The four kept types collapse to "block" or
                // "allow".
                if (type !in setOf("block", "allow", "upgradeScheme", "allowAllRequests")) {
                    return@parse null
                }
                // A missing id becomes the 1-based index, and a missing priority becomes 1.
                // "domains" and "excludedDomains" are merged into the initiator lists. An invalid
                // regexFilter throws, so that rule is skipped.
                DnrRule(
                    id = o.optInt("id", i + 1),
                    priority = o.optInt("priority", 1),
                    action = if (type == "block") "block" else "allow",
                    urlFilter = cond.optString("urlFilter").takeIf { it.isNotBlank() },
                    regex = cond.optString("regexFilter").takeIf { it.isNotBlank() }
                        ?.let { Regex(it, RegexOption.IGNORE_CASE) },
                    requestDomains = cond.readLowerStringList("requestDomains"),
                    excludedRequestDomains = cond.readLowerStringList("excludedRequestDomains"),
                    initiatorDomains = cond.readLowerStringList("initiatorDomains") +
                        cond.readLowerStringList("domains"),
                    excludedInitiatorDomains = cond.readLowerStringList("excludedInitiatorDomains") +
                        cond.readLowerStringList("excludedDomains"),
                    resourceTypes = cond.readLowerStringList("resourceTypes"),
                    excludedResourceTypes = cond.readLowerStringList("excludedResourceTypes"),
                    domainType = cond.optString("domainType").takeIf { it.isNotBlank() },
                )
            }.getOrNull()
            if (rule != null) out.add(rule)
        }
        return out
    }

    /** Lowercased strings of the array under [k], or an empty list when absent. */
    private fun JSONObject.readLowerStringList(k: String): List<String> {
        val arr = optJSONArray(k) ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it).lowercase() }
    }

    /** Host part of a URL: no scheme, path, query, user info or port; lowercased. */
    fun host(u: String): String =
        u.substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringAfter('@')
            .substringBefore(':')
            .lowercase()

    /** `host == d || host.endsWith(".d")` for any d in the list. */
    private fun inDomains(h: String, domains: List<String>): Boolean =
        domains.any { h == it || h.endsWith(".$it") }

    /**
     * Keeps the last two labels, so "cdn.example.com" becomes "example.com".
     */
    private fun site(h: String): String = h.split('.').takeLast(2).joinToString(".")

    /** `||host^narrowing` wildcard -> regex. */
    fun filterRegex(f: String): Regex {
        val sb = StringBuilder()
        var i = 0
        var s = f
        var anchorEnd = false
        when {
            s.startsWith("||") -> { sb.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?"); s = s.substring(2) }
            s.startsWith("|") -> { sb.append("^"); s = s.substring(1) }
        }
        if (s.endsWith("|")) { s = s.dropLast(1); anchorEnd = true }

        while (i < s.length) {
            when (val c = s[i]) {
                '*' -> sb.append(".*")
                '^' -> sb.append("([^a-zA-Z0-9_.%-]|${'$'})")
                else -> sb.append(Regex.escape(c.toString()))
            }
            i++
        }
        if (anchorEnd) sb.append("${'$'}")
        return Regex(sb.toString(), RegexOption.IGNORE_CASE)
    }

    /**
     * Compiled urlFilter regexes, keyed by filter text. getOrPut may build one twice under
     * concurrency, but the map stays consistent.
     */
    private val cache = ConcurrentHashMap<String, Regex>()

    /** Whole-rule matcher — the full DNR `condition`, not just the url filter. */
    fun matches(r: DnrRule, url: String, initiator: String?, type: String): Boolean {
        val h = host(url)
        val ih = initiator?.let { host(it) }

        if (r.requestDomains.isNotEmpty() && !inDomains(h, r.requestDomains)) return false
        if (inDomains(h, r.excludedRequestDomains)) return false
        // A rule restricted to initiators never matches a request without an initiator.
        if (r.initiatorDomains.isNotEmpty() && (ih == null || !inDomains(ih, r.initiatorDomains))) return false
        // A request with no initiator can never be excluded by initiator.
        if (ih != null && inDomains(ih, r.excludedInitiatorDomains)) return false

        if (r.resourceTypes.isNotEmpty()) {
            if (type !in r.resourceTypes) return false
        } else if (type == "main_frame") {
            return false                      // no resourceTypes → never main_frame
        }
        if (type in r.excludedResourceTypes) return false

        // domainType is ignored when the initiator is unknown.
        if (r.domainType != null && ih != null) {
            val third = site(h) != site(ih)
            if ((r.domainType == "thirdParty") != third) return false
        }

        r.urlFilter?.let {
            val rx = cache.getOrPut(it) { filterRegex(it) }
            if (!rx.containsMatchIn(url)) return false
        }
        if (r.regex != null && !r.regex.containsMatchIn(url)) return false
        return true
    }

    /**
     * Resolve a request to block (true) / allow (false).
     * No DNR rule matches → false (allow).
     */
    fun decide(rules: List<DnrRule>, url: String, initiator: String?, type: String): Boolean {
        var best: DnrRule? = null
        for (r in rules) {
            if (!matches(r, url, initiator, type)) continue
            // Higher priority wins; on a tie, allow beats block.
            if (best == null || r.priority > best.priority ||
                (r.priority == best.priority && r.action == "allow")
            ) best = r
        }
        return when (best?.action) {
            "block" -> true
            else -> false                    // match=allow → pass; no match → allow
        }
    }

    /** Best-effort Chrome resource type from url + navigation/accept hints. */
    fun guessType(url: String, main: Boolean, accept: String?): String {
        if (main) return "main_frame"
        // Query and fragment are dropped first, so "a.js?v=2" counts as a script.
        val u = url.substringBefore('?').substringBefore('#').lowercase()
        return when {
            // Accept is checked before extensions, so any non-main request accepting text/html is
            // sub_frame.
            accept != null && accept.contains("text/html") -> "sub_frame"
            u.endsWith(".js") || u.endsWith(".mjs") -> "script"
            u.endsWith(".css") -> "stylesheet"
            Regex("\\.(png|jpe?g|gif|webp|svg|ico|avif)$").containsMatchIn(u) -> "image"
            accept != null && accept.startsWith("image/") -> "image"
            Regex("\\.(woff2?|ttf|otf)$").containsMatchIn(u) -> "font"
            Regex("\\.(mp4|webm|m3u8|mp3|m4a|ts)$").containsMatchIn(u) -> "media"
            else -> "xmlhttprequest"
        }
    }
}
