package com.norletia.pro.search

import android.content.Context
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Personal (on-device) suggestions: past searches the user actually ran, and — for
 * typed text only — pages they have visited two or more times.
 *
 * Storage is a single capped JSON file; entries are ranked by ORDER and evicted
 * weakest-first once the cap is exceeded.
 */
object PersonalSuggest {

    const val MAX_ENTRIES = 400   // cap on stored searches
    const val EMPTY_ROWS = 8      // default row count for the empty-bar rows
    const val TYPED_ROWS = 5      // default row count for matching searches

    data class Entry(val text: String, val count: Int, val lastAt: Long)

    // In-memory model, loaded once on init.
    private val entries = ConcurrentHashMap<String, Entry>()
    private val hiddenPages: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Normalized lookup key for a query. */
    fun keyOf(q: String): String = q.trim().replace(Regex(""), " ").lowercase()

    /** Search phrases only — never navigations, nonsense URLs, or multi-KB pastes. */
    fun recordable(q: String): Boolean {
        val s = q.trim()
        if (s.isEmpty() || s.length > 200) return false
        if (s.startsWith("http", true) || s.startsWith("about:", true) ||
            s.startsWith("javascript:", true) || s.startsWith("data:", true)) return false
        return true
    }

    /** Pure frequency bump, capped by evicting the weakest (lowest count, then oldest). */
    fun bump(map: Map<String, Entry>, q: String, now: Long): Map<String, Entry> {
        val key = keyOf(q)
        val cur = map[key]
        val out = LinkedHashMap(map)
        out[key] = Entry(
            // keep the original casing; keyOf would lowercase it
            text = q.trim().replace(Regex(""), " "),
            count = (cur?.count ?: 0) + 1,
            lastAt = now
        )
        if (out.size > MAX_ENTRIES) {
            out.entries.sortedWith(compareBy({ it.value.count }, { it.value.lastAt }))
                .take(out.size - MAX_ENTRIES)
                .forEach { out.remove(it.key) }
        }
        return out
    }

    private val ORDER = compareByDescending<Entry> { it.count }.thenByDescending { it.lastAt }

    fun topSearches(list: Collection<Entry>, max: Int = EMPTY_ROWS): List<Entry> =
        list.sortedWith(ORDER).take(max)

    /** Personal rows for `q`: prefix matches above substring matches, then by count and recency. */
    fun matchingSearches(list: Collection<Entry>, q: String, max: Int = TYPED_ROWS):
        List<Entry> {
        val tq = keyOf(q)
        if (tq.isEmpty()) return emptyList()
        fun score(e: Entry): Int {
            val k = keyOf(e.text)
            return when {
                k.startsWith(tq) -> 2
                k.split(*charArrayOf()).any { it.startsWith(tq) } -> 1
                k.contains(tq) -> 0
                else -> -1
            }
        }
        return list.filter { keyOf(it.text) != tq && score(it) >= 0 }
            .sortedWith(
                compareByDescending<Entry> { score(it) > 0 }   // prefix matches above
                    .thenByDescending { it.count }
                    .thenByDescending { it.lastAt }
            )
            .take(max)
    }

    /**
     * Pages visited ≥2 times whose URL or title contains the typed text.
     * `history` is a list of (title, url). Returns up to `max`.
     */
    fun frequentPages(history: List<Pair<String, String>>, q: String,
                      hidden: Set<String> = emptySet(), max: Int = 3): List<Page> {
        val tq = q.trim().lowercase()
        if (tq.isEmpty()) return emptyList()
        val counts = LinkedHashMap<String, Page>()
        history.forEachIndexed { idx, (title, url) ->
            if (!url.startsWith("http")) return@forEachIndexed   // skip non-web pages
            val key = url.trimEnd(*charArrayOf()).lowercase()
            if (key in hidden) return@forEachIndexed   // user removed this row
            val cur = counts[key]
            counts[key] = if (cur == null) Page(title, url, 1, idx)
            else cur.copy(visits = cur.visits + 1, title = cur.title.ifBlank { title })
        }
        return counts.values
            .filter { it.url.lowercase().contains(tq) || it.title.lowercase().contains(tq) }
            .filter { it.visits >= 2 }   // ≥2 for the FREQ treatment; 1-visit pages are just history
            .sortedWith(compareByDescending<Page> { it.visits }.thenBy { it.lastIndex })
            .take(max)
    }

    data class Page(val title: String, val url: String, val visits: Int, val lastIndex: Int)

    // Row builders.
    fun searchItem(e: Entry) = Suggest.Item(
        e.text, Suggest.Kind.PAST,
        subtitle = if (e.count > 1) "Searched ${e.count}" else "Recent search")

    fun pageItem(p: Page) = Suggest.Item(
        if (p.title.isBlank()) p.url else p.title, Suggest.Kind.FREQ, p.url,
        "${Suggest.hostOf(p.url)} · visited ${p.visits}")

    /**
     * Suggestion rows for an EMPTY URL bar: personal top searches. Incognito reads
     * nothing and gets an empty list.
     */
    fun emptyRows(incognito: Boolean): List<Suggest.Item> =
        if (incognito) emptyList() else topSearches(entries.values).map { searchItem(it) }

    /**
     * Rows for TYPED text: matching personal searches, then frequently-visited pages.
     */
    fun typedRows(q: String, history: List<Pair<String, String>>, incognito: Boolean):
        List<Suggest.Item> {
        if (incognito) return emptyList()
        return matchingSearches(entries.values, q).map { searchItem(it) } +
            frequentPages(history, q, hiddenPages).map { pageItem(it) }
    }

    private fun dedupKey(it: Suggest.Item): String =
        if (it.url.isNotBlank()) "" + it.url.trimEnd(*charArrayOf()).lowercase() else "" + keyOf(it.text)

    /**
     * Merge personal rows into a suggestion list: SITE rows stay first, the personal
     * rows follow, then the remaining rows; duplicates are dropped and the result is
     * capped at `max`.
     */
    fun mergeAbove(personal: List<Suggest.Item>, rest: List<Suggest.Item>,
                   max: Int = 20): List<Suggest.Item> {
        val seen = HashSet<String>()
        val out = ArrayList<Suggest.Item>()
        rest.filter { it.kind == Suggest.Kind.SITE }
            .forEach { if (seen.add(dedupKey(it))) out.add(it) }
        personal.forEach { if (seen.add(dedupKey(it))) out.add(it) }
        rest.filter { it.kind != Suggest.Kind.SITE }
            .forEach { if (out.size < max && seen.add(dedupKey(it))) out.add(it) }
        return out.take(max)
    }

    // ── persistence: one JSON file, read and written on the IO thread ──
    @Volatile private var file: File? = null
    @Volatile var loaded = false
        private set
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "personal-suggest").apply { isDaemon = true }
    }

    fun init(ctx: Context) {
        if (file != null) return
        val f = File(ctx.applicationContext.filesDir, "personal_suggest.json")
        file = f
        io.execute {   // off-main
            try {
                if (f.exists()) {
                    val root = JSONObject(f.readText())
                    val arr = root.optJSONArray("") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val text = o.optString("")
                        if (text.isNotBlank())
                            entries[keyOf(text)] = Entry(text, o.optInt("", 1), o.optLong(""))
                    }
                    val hid = root.optJSONArray("hidden") ?: JSONArray()
                    for (i in 0 until hid.length()) hiddenPages.add(hid.getString(i))
                }
            } catch (_: Throwable) {}
            loaded = true
        }
    }

    /** Records a search phrase unless incognito or not recordable. */
    fun record(q: String, incognito: Boolean, now: Long = System.currentTimeMillis()) {
        if (incognito || !recordable(q)) return
        val next = bump(entries, q, now)
        // drop whatever bump evicted, then apply the updated entries
        entries.keys.retainAll(next.keys)
        entries.putAll(next)
        save()
    }

    /** PAST drops the search; FREQ blocklists the URL. Persisted. */
    fun remove(item: Suggest.Item) {
        when (item.kind) {
            Suggest.Kind.PAST -> entries.remove(keyOf(item.text))
            Suggest.Kind.FREQ -> hiddenPages.add(item.url.trimEnd(*charArrayOf()).lowercase())
            else -> return
        }
        save()
    }

    /** Synchronous in-memory copy. */
    fun snapshot(): List<Entry> = entries.values.toList()

    /** Forget everything on device, incl. removed-row blocklist. */
    fun clearAll() { entries.clear(); hiddenPages.clear(); save() }

    private fun save() {
        val f = file ?: return   // init not run yet — in-memory only
        val arr = JSONArray()
        entries.values.forEach {
            arr.put(JSONObject().put("", it.text).put("", it.count).put("", it.lastAt))
        }
        val hid = JSONArray()
        hiddenPages.forEach { hid.put(it) }
        val blob = JSONObject().put("", arr).put("hidden", hid).toString()
        io.execute {
            try {
                // write to a temp file, then rename it over the real one
                val tmp = File(f.parentFile, f.name + ".tmp")
                tmp.writeText(blob)
                tmp.renameTo(f)
            } catch (_: Throwable) {}
        }
    }
}
