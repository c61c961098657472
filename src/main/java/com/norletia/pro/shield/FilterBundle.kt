package com.norletia.pro.shield

import android.content.Context
import com.norletia.pro.diagnostics.Perf

/**
 * Loads the filter bundle shipped in assets/shield (sorted-lines indexes, a network rule list
 * and cosmetic/scriptlet indexes) and exposes host block decisions, cosmetic CSS and scriptlets.
 *
 * <p>The data is kept as a <b>raw byte array</b> with a binary search over line offsets.
 * Lookup keys contain no tabs or newlines, so byte-wise comparison of UTF-8 is correct.
 */
object FilterBundle {

    /** Line-sorted byte array with a binary-searchable line index. */
    class SortedIndex(private val data: ByteArray) {
        private val starts: IntArray = run {
            var n = 0
            for (b in data) if (b.toInt() == 10) n++
            if (data.isNotEmpty() && data.last().toInt() != 10) n++
            IntArray(n).also { arr ->
                var i = 0
                var atStart = true
                for (p in data.indices) {
                    if (atStart) { arr[i++] = p; atStart = false }
                    if (data[p].toInt() == 10) atStart = true
                }
            }
        }

        val size: Int get() = starts.size

        private fun keyEnd(start: Int): Int {
            var i = start
            while (i < data.size) {
                val b = data[i].toInt()
                if (b == 9 || b == 10) break
                i++
            }
            return i
        }

        private fun lineEnd(start: Int): Int {
            var i = start
            while (i < data.size && data[i].toInt() != 10) i++
            return i
        }

        /** Unsigned byte-wise comparison of line [start, end) with [key]; negative result when the line key sorts first. */
        private fun cmp(start: Int, end: Int, key: ByteArray): Int {
            val n = end - start
            val min = minOf(n, key.size)
            for (i in 0 until min) {
                val a = data[start + i].toInt() and 0xFF
                val b = key[i].toInt() and 0xFF
                if (a != b) return a - b
            }
            return n - key.size
        }

        private fun find(key: String): Int {
            val k = key.toByteArray(Charsets.UTF_8)
            var lo = 0; var hi = starts.size - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val r = cmp(starts[mid], keyEnd(starts[mid]), k)
                when {
                    r == 0 -> return mid
                    r < 0 -> lo = mid + 1
                    else -> hi = mid - 1
                }
            }
            return -1
        }

        fun contains(key: String): Boolean = key.isNotEmpty() && find(key) >= 0

        /** Non-empty values stored after the key on the line whose key is [key], or empty. */
        fun values(key: String): List<String> {
            if (key.isEmpty()) return emptyList()
            val i = find(key).takeIf { it >= 0 } ?: return emptyList()
            val ke = keyEnd(starts[i]); val le = lineEnd(starts[i])
            if (ke >= le) return emptyList()
            return String(data, ke + 1, le - ke - 1, Charsets.UTF_8).split(*charArrayOf()).filter { it.isNotEmpty() }
        }

        companion object {
            val EMPTY = SortedIndex(ByteArray(0))
        }
    }

    @Volatile private var hostsAd: SortedIndex = SortedIndex.EMPTY
    @Volatile private var hostsTr: SortedIndex = SortedIndex.EMPTY
    @Volatile private var hostsExc: SortedIndex = SortedIndex.EMPTY
    @Volatile private var navHosts: SortedIndex = SortedIndex.EMPTY
    @Volatile private var cosSpec: SortedIndex = SortedIndex.EMPTY
    @Volatile private var cosExc: SortedIndex = SortedIndex.EMPTY
    @Volatile private var cosGen: SortedIndex = SortedIndex.EMPTY
    @Volatile private var jsSpec: SortedIndex = SortedIndex.EMPTY
    @Volatile private var jsExc: SortedIndex = SortedIndex.EMPTY
    @Volatile private var ghide: SortedIndex = SortedIndex.EMPTY
    @Volatile private var ehide: SortedIndex = SortedIndex.EMPTY
    @Volatile private var alwaysCss: List<String> = emptyList()
    @Volatile var engine: FilterEngine? = null
        private set
    @Volatile var ready = false
        private set
    @Volatile var info: String = "Built-in filter lists not loaded yet."
        private set

    fun load(ctx: Context) {
        if (ready) return
        val t0 = System.currentTimeMillis()
        loadFrom { name -> loadBytes(ctx, name) }
        Perf.log("FilterBundle loaded in ${System.currentTimeMillis() - t0}$info")
    }

    private fun loadBytes(ctx: Context, name: String): ByteArray = try {
        ctx.assets.open("shield/$name").use { it.readBytes() }
    } catch (_: Throwable) {
        ByteArray(0)
    }

    /** Parse the bundle from an arbitrary byte source. */
    fun loadFrom(read: (String) -> ByteArray) {
        hostsAd = SortedIndex(read("hosts_ad.txt"))
        hostsTr = SortedIndex(read("hosts_tr.txt"))
        hostsExc = SortedIndex(read("hosts_exc.txt"))
        navHosts = SortedIndex(read("nav_hosts.txt"))
        cosSpec = SortedIndex(read("cos_spec.txt"))
        cosExc = SortedIndex(read("cos_exc.txt"))
        cosGen = SortedIndex(read("cos_gen.txt"))
        jsSpec = SortedIndex(read("js_spec.txt"))
        jsExc = SortedIndex(read(""))
        ghide = SortedIndex(read("ghide.txt"))
        ehide = SortedIndex(read("ehide.txt"))
        alwaysCss = String(read("cos_always.txt"), Charsets.UTF_8).lineSequence().filter { it.isNotBlank() }.toList()
        val eng = FilterEngine()
        for (line in String(read("rules.txt"), Charsets.UTF_8).lineSequence()) {
            if (line.length <= 2) continue
            val cat = if (line[0] == 'T') FilterEngine.Category.TRACKER else FilterEngine.Category.AD
            eng.addLine(line.substring(2), cat)
        }
        engine = eng
        ready = hostsAd.size > 0
        info = "Built-in lists (EasyList, EasyPrivacy, uBlock filters + badware + annoyances, AdGuard Mobile, NoCoin): " +
            "${hostsAd.size + hostsTr.size} hosts, ${eng.ruleCount} network rules, " +
            "${cosSpec.size} cosmetic sites, ${jsSpec.size} scriptlet sites."
    }

    private fun host(u: String): String = FilterEngine.hostOf(u.lowercase()).removeSuffix(".")

    /** Lookup keys for a host: the host itself, its suffix domains, and each shortened prefix + ".*". */
    fun keysFor(host0: String): List<String> {
        val h = host0.lowercase().removePrefix("").trimEnd(*charArrayOf())
        if (h.isEmpty()) return emptyList()
        val keys = ArrayList<String>(8)
        val parts = h.split(*charArrayOf())
        for (i in parts.indices) {
            val d = parts.subList(i, parts.size).joinToString(".")
            if (i < parts.size - 1 || parts.size == 1) keys.add(d)
        }
        if (host0.lowercase().startsWith("")) keys.add(0, host0.lowercase())
        for (i in 1..2) {
            if (parts.size > i) {
                // e.g. example.co.uk -> example.* style keys
                val base = parts.subList(0, parts.size - i)
                for (j in base.indices) keys.add(base.subList(j, base.size).joinToString(".") + ".*")
            }
        }
        return keys.distinct()
    }

    private fun hostSuffixes(h: String) = FilterEngine.suffixes(h)

    /** Domain-scoped request decision. */
    fun hostCategory(url: String): FilterEngine.Category? {
        val host = host(url)
        if (host.isEmpty()) return null
        val sfx = hostSuffixes(host)
        if (sfx.any { hostsExc.contains(it) }) return null
        return if (sfx.any { hostsTr.contains(it) }) FilterEngine.Category.TRACKER
            else if (sfx.any { hostsAd.contains(it) }) FilterEngine.Category.AD else null
    }

    /** What to do with one subresource request: category to block, or null to allow. */
    fun classify(requestUrl: String, pageUrl: String): FilterEngine.Category? {
        if (!ready) return null
        val host = host(requestUrl)
        if (hostSuffixes(host).any { hostsExc.contains(it) }) return null
        val v = engine?.match(requestUrl, pageUrl)
        if (v != null && v.blocked) return v.category
        if (v != null && v.rule == "@@") return null
        return hostCategory(requestUrl)
    }

    /** True when a main-frame navigation to [url] hits the navigation host list. */
    fun isNavBlocked(url: String): Boolean {
        if (!ready) return false
        val host = host(url)
        if (host.isEmpty()) return false
        val sfx = hostSuffixes(host)
        return when {
            sfx.any { hostsExc.contains(it) } -> false
            sfx.any { navHosts.contains(it) } -> true
            else -> false
        }
    }

    private fun excluded(keys: List<String>): Set<String> {
        val out = HashSet<String>()
        for (k in keys) out.addAll(cosExc.values(k))
        return out
    }

    /** Site-specific cosmetic CSS for [host]; none is produced. */
    fun cosmeticCss(host: String): String {
        return ""
    }

    /** Generic CSS for classes/ids seen on the host, minus site exceptions; empty when disabled for the site. */
    fun genericCss(host: String, tokens: List<String>): String {
        if (!ready || tokens.isEmpty()) return ""
        val keys = keysFor(host)
        if (keys.any { ehide.contains(it) || ghide.contains(it) }) return ""
        val exc = excluded(keys)
        val sb = StringBuilder()
        for (t in tokens.take(4000)) for (sel in cosGen.values(t)) {
            if (sel !in exc) sb.append(sel).append("")
        }
        return sb.toString()
    }

    /** Scriptlets applicable to [host] as the JSON array the injected shim consumes. */
    fun scriptletsJson(host: String): String {
        if (!ready) return "[]"
        val keys = keysFor(host)
        if (keys.any { ehide.contains(it) }) return "[]"
        val exc = HashSet<String>()
        for (k in keys + "*") exc.addAll(jsExc.values(k))
        if (exc.contains("")) return "[]"
        val out = LinkedHashSet<String>()
        // the per-host set and the generic "*" set; each entry is a ready JSON scriptlet spec
        for (k in keys + "*") for (spec in jsSpec.values(k)) {
            // the spec's first element is its name; drop it when that name is excepted
            val name = spec.substringAfter("[\"", "").substringBefore('"')
            if (name !in exc) out.add(spec)
        }
        return out.joinToString(",", "[", "]")
    }
}
