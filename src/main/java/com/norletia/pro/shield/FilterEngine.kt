package com.norletia.pro.shield

import java.io.Reader

/**
 * Local filter engine for ABP-style network rules.
 *
 * Cosmetic rules, regex literals and rules carrying an option we cannot
 * honour are counted as skipped (or ignored) and never match here.
 *
 * Matching: for each request URL we test the full host and every parent
 * (sub.a.b.com → sub.a.b.com, a.b.com, b.com). A bare '||dom^' rule without
 * options is indexed under its host, so a match proves the host (or a parent)
 * itself is listed; other '||host…' rules whose host ends a label are indexed
 * under their host and checked against the full URL. Every remaining rule is indexed under its
 * longest plain-text token; rules with no usable token are scanned
 * unconditionally. Exceptions (@@) override blocks.
 */
class FilterEngine {

    enum class Category { AD, TRACKER }

    data class Verdict(val blocked: Boolean, val category: Category?, val rule: String?)

    private class Rule(
        val pattern: String,
        val category: Category,
        val exception: Boolean,
        /** true: third-party only, false: first-party only, null: either. */
        val thirdParty: Boolean?,
        val includeDomains: Array<String>?,
        val excludeDomains: Array<String>?
    ) {
        private val hostAnchored: Boolean
        private val startAnchored: Boolean
        private val endAnchored: Boolean
        /** Pattern split into ABP literal segments ('^' kept = separator). */
        private val segs: Array<String>

        init {
            var p = pattern.lowercase()
            hostAnchored = p.startsWith("||")
            startAnchored = !hostAnchored && p.startsWith("|")
            if (hostAnchored) p = p.substring(2)
            else if (startAnchored) p = p.substring(1)
            endAnchored = p.endsWith("|") && p.isNotEmpty()
            if (endAnchored) p = p.dropLast(1)
            segs = p.split(*charArrayOf()).filter { it.isNotEmpty() }.toTypedArray()
        }

        fun matches(url: String): Boolean = globMatch(url, segs, hostAnchored, startAnchored, endAnchored)

        fun optionsOk(pageHost: String, thirdPartyReq: Boolean): Boolean {
            thirdParty?.let { if (it != thirdPartyReq) return false }
            excludeDomains?.forEach { if (hostMatches(pageHost, it)) return false }
            includeDomains?.let { dom -> return dom.any { hostMatches(pageHost, it) } }
            return true
        }
    }

    private val hostOnly = HashMap<String, Rule>()      // ||host^  (block)
    private val hostOnlyExc = HashMap<String, Rule>()   // @@||host^ (exception)
    private val byHost = HashMap<String, MutableList<Rule>>()
    private val byToken = HashMap<String, MutableList<Rule>>()
    private val untokenized = ArrayList<Rule>()

    private val UNSUPPORTED = setOf(
        "", "redirect", "redirect-rule", "removeparam", "rewrite", "document", "doc",
        "popup", "badfilter", "generichide", "elemhide", "genericblock", "ehide", "ghide",
        "header", "permissions", "urltransform", "replace", "cname", "sitekey",
        "webrtc", "websocket", "inline-script", "inline-font"
    )

    var ruleCount = 0
        private set
    var skippedCount = 0
        private set
    val untokenizedCount: Int get() = untokenized.size

    fun clear() {
        hostOnly.clear(); hostOnlyExc.clear(); byHost.clear(); byToken.clear()
        untokenized.clear(); ruleCount = 0; skippedCount = 0
    }

    fun load(listText: String, category: Category) {
        listText.lineSequence().forEach { addLine(it, category) }
    }

    fun load(reader: Reader, category: Category) {
        reader.buffered(65536).useLines { lines -> lines.forEach { addLine(it, category) } }
    }

    fun addLine(line0: String, category: Category): Boolean {
        var line = line0.trim()
        if (line.isEmpty() || line[0] == '!' || line[0] == '[') return false
        // Cosmetic / DOM rules are not handled here.
        if (line.contains('#') && (line.contains("##") || line.contains("#@#") ||
                line.contains("#?#") || line.contains("#$#") || line.contains("#%#"))) return false
        val exception = line.startsWith("@@")
        if (exception) line = line.substring(2)
        // Regex literal rules (/…/) are skipped.
        if (line.startsWith("/") && line.endsWith("/") && line.length > 2) { skippedCount++; return false }

        var pattern = line
        var thirdParty: Boolean? = null
        var include: ArrayList<String>? = null
        var exclude: ArrayList<String>? = null
        val dollar = pattern.lastIndexOf('$')
        // A '$' followed by a '/' belongs to the pattern body, not to an option list.
        if (dollar >= 0 && pattern.indexOf('/', dollar) < 0) {
            val optStr = pattern.substring(dollar + 1)
            val tokens = optStr.split(',')
            // Any $ option we cannot honour → skip rule.
            var ok = true
            var tmpThird: Boolean? = null
            var tmpInc: ArrayList<String>? = null
            var tmpExc: ArrayList<String>? = null
            for (t in tokens) {
                val key = t.substringBefore('=').lowercase().trim()
                when {
                    key == "third-party" || key == "" -> tmpThird = true
                    key == "~third-party" || key == "" || key == "first-party" -> tmpThird = false
                    key == "domain" || key == "from" -> {
                        t.substringAfter('=').split(*charArrayOf()).forEach { d ->
                            if (d.startsWith("~")) (tmpExc ?: ArrayList<String>().also { tmpExc = it })
                                .add(d.substring(1).lowercase())
                            else if (d.isNotBlank()) (tmpInc ?: ArrayList<String>().also { tmpInc = it })
                                .add(d.lowercase())
                        }
                    }
                    key.removePrefix("~") in UNSUPPORTED -> { ok = false; break }
                    else -> {} // other options are ignored: the rule applies to all request types
                }
            }
            if (!ok) { skippedCount++; return false }
            thirdParty = tmpThird; include = tmpInc; exclude = tmpExc
            pattern = pattern.substring(0, dollar)
        }
        if (pattern.isEmpty() || pattern == "*" || pattern == "|" || pattern == "||") { skippedCount++; return false }

        val pl = pattern.lowercase()
        // A partial label (||ads., ||ad*) is no key the suffix lookup makes, so it goes to the token index.
        val host = if (pl.startsWith("||")) leadingHost(pl, 2)
            ?.takeIf { h -> !h.endsWith('.') && pl.getOrNull(2 + h.length).let { it == null || it !in "*_%" } } else null
        val bareDomain = host != null && run {
            val rest = pl.length - 2 - host.length
            rest == 0 || (rest == 1 && pl.endsWith("^"))
        }
        val noOpts = thirdParty == null && include == null && exclude == null
        val rule = Rule(pattern, category, exception, thirdParty,
            include?.toTypedArray(), exclude?.toTypedArray())
        ruleCount++

        when {
            // No $option survives → the host test is exactly the rule's meaning.
            host != null && bareDomain && noOpts -> {
                if (exception) hostOnlyExc[host] = rule else hostOnly[host] = rule
            }
            // URL-prefix rule (||host/path…) or host rule with options: indexed
            // under its host, matched against the full URL.
            host != null -> byHost.getOrPut(host) { ArrayList(2) }.add(rule)
            else -> {
                // No host anchor, or a partial host: index under the best token, else scan always.
                val tok = bestToken(pattern)
                if (tok != null) byToken.getOrPut(tok) { ArrayList(2) }.add(rule)
                else untokenized.add(rule)
            }
        }
        return true
    }

    fun match(requestUrl: String, pageUrl: String): Verdict {
        val url = requestUrl.lowercase()
        val reqHost = hostOf(url)
        if (reqHost.isEmpty()) return NONE
        val pageHost = hostOf(pageUrl.lowercase())
        val thirdPartyReq = pageHost.isNotEmpty() && baseDomain(reqHost) != baseDomain(pageHost)

        // 1) Host exceptions for the host and its parents. Exceptions win.
        for (sfx in suffixes(reqHost)) {
            if (sfx in hostOnlyExc) return EXCEPTED
        }
        // Collect the first block-match too; host-indexed exceptions still win.
        var hit: Rule? = null
        for (sfx in suffixes(reqHost)) {
            hostOnly[sfx]?.let { if (hit == null) hit = it }
            byHost[sfx]?.forEach { r ->
                if (r.optionsOk(pageHost, thirdPartyReq) && r.matches(url)) {
                    if (r.exception) return EXCEPTED
                    if (hit == null) hit = r
                }
            }
        }
        // 2) Token-indexed + unconditional rules (block + exception both honoured).
        val seen = HashSet<String>(32)
        var excHit = false
        forEachToken(url) { tok ->
            if (seen.add(tok)) {
                byToken[tok]?.forEach { r ->
                    if (r.optionsOk(pageHost, thirdPartyReq) && r.matches(url)) {
                        if (r.exception) { excHit = true; return@forEachToken true }
                        if (hit == null) hit = r
                    }
                }
            }
            false
        }
        if (excHit) return EXCEPTED
        for (r in untokenized) {
            if (r.optionsOk(pageHost, thirdPartyReq) && r.matches(url)) {
                if (r.exception) return EXCEPTED
                if (hit == null) hit = r
            }
        }
        val firedRule = hit
        val r = firedRule
        return if (r != null) Verdict(true, r.category, r.pattern) else NONE
    }

    companion object {
        val NONE = Verdict(false, null, null)
        val EXCEPTED = Verdict(false, null, "@@")

        // ── Host helpers ───────────────────────────────────────────────────

        fun hostOf(u: String): String {
            val s = u.substringAfter("://", missingDelimiterValue = "")
            if (s.isEmpty()) return ""
            return s.substringBefore('/').substringBefore('?').substringBefore('#')
                .substringAfter('@').substringBefore(':')
        }

        fun suffixes(host: String): List<String> {
            val out = ArrayList<String>(4)
            var h = host
            while (true) {
                out.add(h)
                val i = h.indexOf('.')
                if (i < 0 || h.indexOf('.', i + 1) < 0) break
                h = h.substring(i + 1)
            }
            return out
        }

        fun baseDomain(host: String): String {
            val parts = host.split(*charArrayOf())
            if (parts.size <= 2) return host
            val last2 = parts.takeLast(2).joinToString(".")
            // Registrable-domain heuristic: some suffixes keep a third label.
            return if (last2 in TWO_LEVEL && parts.size >= 3) parts.takeLast(3).joinToString(".") else last2
        }

        fun hostMatches(host: String, domain: String): Boolean =
            host == domain || host.endsWith(".$domain")

        private val TOKEN_RE = Regex("")

        // Tokens common in unrelated URLs are never used as index keys.
        private val COMMON_TOKENS =
            setOf("http", "https", "www", "", "", "html")

        /** Upper bound on tokens taken from one URL. */
        private const val maxTokensPerUrl = 64

        /** Longest plain-text token of the pattern that is not next to a
         *  wildcard or an unanchored pattern edge and not a common token — the index key. */
        fun bestToken(pattern: String): String? {
            val p = pattern.lowercase()
            return TOKEN_RE.findAll(p)
                .filter { m ->
                    val b = if (m.range.first > 0) p[m.range.first - 1] else '*'
                    val a = if (m.range.last + 1 < p.length) p[m.range.last + 1] else '*'
                    b != '*' && a != '*'   // adjacent wildcard or open edge ⇒ not fully constrained
                }
                .map { it.value }
                .filter { it !in COMMON_TOKENS }
                .maxByOrNull { it.length }
        }

        fun tokens(url: String): Set<String> {
            val out = LinkedHashSet<String>()
            val n = url.length
            var i = 0; var count = 0
            while (i < n && count < maxTokensPerUrl) {
                val c = url[i]
                if (c in 'a'..'z' || c in '0'..'9' || c == '%') {
                    var j = i + 1
                    while (j < n) {
                        val d = url[j]
                        if (d in 'a'..'z' || d in '0'..'9' || d == '%') j++ else break
                    }
                    if (j - i >= 3) { out.add(url.substring(i, j)); count++ }
                    i = j
                } else i++
            }
            return out
        }

        /** Token walk: calls [f] with each ≥3-char run of [a-z0-9%], stops when
         *  [f] returns true. Bounded by [maxTokensPerUrl] tokens. */
        fun forEachToken(url: String, f: (String) -> Boolean) {
            val n = url.length
            var i = 0; var count = 0
            while (i < n && count < maxTokensPerUrl) {
                val c = url[i]
                if (c in 'a'..'z' || c in '0'..'9' || c == '%') {
                    var j = i + 1
                    while (j < n) {
                        val d = url[j]
                        if (d in 'a'..'z' || d in '0'..'9' || d == '%') j++ else break
                    }
                    if (j - i >= 3) {
                        count++
                        if (f(url.substring(i, j))) return
                    }
                    i = j
                } else i++
            }
        }

        private fun leadingHost(s: String, from: Int): String? {
            var i = from
            while (i < s.length && (s[i] in 'a'..'z' || s[i] in '0'..'9' || s[i] == '.' || s[i] == '-')) i++
            return if (i > from) s.substring(from, i) else null
        }

        // ── ABP glob without regex ─────────────────────────────────────────
        // Segments are ABP literals ('^' = separator class). Matching is a
        // linear scan with indexOf for each segment — no backtracking.

        private fun segAt(url: String, pos: Int, seg: String): Int {
            var p = pos
            var i = 0
            while (i < seg.length) {
                val c = seg[i]
                if (c == '^') {
                    if (p == url.length) { i++; continue } // end counts as separator
                    if (!isSep(url[p])) return -1
                } else if (p >= url.length || url[p] != c) return -1
                p++; i++
            }
            return p
        }

        /** Find segment at/after [from]; returns packed (pos<<32)|end or -1. */
        private fun segFind(url: String, from: Int, seg: String): Long {
            val first = seg[0]
            var f = from
            while (f <= url.length) {
                val idx = if (first == '^') f else url.indexOf(first, f)
                if (idx < 0) return -1L
                val end = segAt(url, idx, seg)
                if (end >= 0) return (idx.toLong() shl 32) or end.toLong()
                f = idx + 1
            }
            return -1
        }

        fun globMatch(
            url: String, segs: Array<String>,
            hostAnchored: Boolean, startAnchored: Boolean, endAnchored: Boolean
        ): Boolean {
            if (segs.isEmpty()) return true
            if (hostAnchored) {
                // Pattern host may start at any subdomain boundary.
                val schemeEnd = url.indexOf("://").let { if (it < 0) return false else it + 3 }
                var hostEnd = schemeEnd
                while (hostEnd < url.length && url[hostEnd] != '/' && url[hostEnd] != '?' && url[hostEnd] != '#') hostEnd++
                // Try segs[0] at each subdomain label start within [schemeEnd, hostEnd).
                var start = schemeEnd
                var first = -1
                trySubs@ while (start < hostEnd) {
                    val p = segAt(url, start, segs[0])
                    if (p >= 0 && (segs.size == 1 && !endAnchored || restMatch(url, p, segs, 1, endAnchored))) {
                        first = start; break@trySubs
                    }
                    val next = url.indexOf('.', start)
                    if (next < 0 || next >= hostEnd) break
                    start = next + 1
                }
                return first >= 0
            }
            if (startAnchored) return restMatch(url, segAt(url, 0, segs[0]).let { if (it < 0) return false else it }, segs, 1, endAnchored)
            if (endAnchored && segs.size == 1) return endsWithSeg(url, 0, segs[0])
            val packed = segFind(url, 0, segs[0])
            if (packed < 0) return false
            return restMatch(url, (packed and 0xFFFFFFFFL).toInt(), segs, 1, endAnchored)
        }

        private fun endsWithSeg(url: String, from: Int, seg: String): Boolean {
            // Anchored-end single segment: must match ending exactly at EOF.
            var p = url.length
            while (p >= from) {
                if (segAt(url, p, seg) == url.length) return true
                p--
            }
            return false
        }

        private fun restMatch(url: String, pos0: Int, segs: Array<String>, from: Int, endAnchored: Boolean): Boolean {
            var pos = pos0
            var i = from
            while (i < segs.size) {
                if (i == segs.size - 1 && endAnchored) return endsWithSeg(url, pos, segs[i])
                val packed = segFind(url, pos, segs[i])
                if (packed < 0) return false
                pos = (packed and 0xFFFFFFFFL).toInt()
                i++
            }
            return !endAnchored || pos == url.length
        }

        /** Translates an ABP pattern into a regular expression; invalid results never match. */
        fun toRegex(pattern: String): Regex {
            val sb = StringBuilder()
            var p = pattern.lowercase()
            if (p.startsWith("||")) {
                sb.append("")
                p = p.substring(2)
            } else if (p.startsWith("|")) {
                sb.append("^")
                p = p.substring(1)
            }
            val endAnchor = p.endsWith("|")
            if (endAnchor) p = p.dropLast(1)
            for (c in p) {
                when (c) {
                    '*' -> sb.append(".*")
                    '^' -> sb.append("")
                    else -> {
                        if ("".indexOf(c) >= 0) sb.append('\\')
                        sb.append(c)
                    }
                }
            }
            if (endAnchor) sb.append("\$")
            return try {
                Regex(sb.toString())
            } catch (e: Exception) {
                Regex("(?!)")
            }
        }

        private fun isSep(c: Char) =
            !(c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '.' || c == '%' || c == '-' || c in 'A'..'Z')

        // Suffixes under which the registrable domain keeps a third label.
        private val TWO_LEVEL = setOf(
            "", "", "", "", "", "", "",
            "", "", "", "", "", ""
        )
    }
}
