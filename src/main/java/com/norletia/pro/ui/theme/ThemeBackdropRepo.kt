package com.norletia.pro.ui.theme

import com.norletia.pro.data.prefs.AppPreferences
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Photo backdrops for the app background, found on Wikimedia Commons and Openverse.
 *
 * Downloaded display copies are kept in [cacheDir]; shown backdrops, search
 * continuations and the ready list are persisted through [Store]. Failed or
 * rate-limited hosts are put into backoff and skipped until it runs out.
 *
 * All network and storage access is injectable.
 */
class ThemeBackdropRepo(
    private val store: Store,
    private val cacheDir: java.io.File? = null,
    private val http: (String) -> ThemeBackdrops.Http = { url -> ThemeBackdrops.httpGet(url) },
    private val download: (String, java.io.File) -> Boolean = { url, f -> ThemeBackdrops.downloadTo(url, f) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val commonsSpacingMs: Long = 1_200L,
) {
    /** Minimal string key-value store; the secondary constructor backs it with [AppPreferences]. */
    interface Store {
        suspend fun get(key: String, default: String): String
        suspend fun put(key: String, value: String)
    }

    constructor(
        prefs: AppPreferences,
        cacheDir: java.io.File? = null,
    ) : this(object : Store {
        override suspend fun get(key: String, default: String): String = prefs.getString(key, default)
        override suspend fun put(key: String, value: String) = prefs.putString(key, value)
    }, cacheDir)

    companion object {
        const val COMMONS = "commons.wikimedia.org"
        const val OPENVERSE = "api.openverse.org"
    }

    private val seen = HashSet<String>()
    private val pool = HashMap<String, ArrayDeque<ThemeBackdrops.Backdrop>>()
    private val cont = HashMap<String, String>()
    /** Backdrops with a downloaded display copy on disk. */
    private val ready = ArrayDeque<ThemeBackdrops.Backdrop>()
    private var current: ThemeBackdrops.Backdrop? = null

    /** host -> (failureCount, retryAtEpochMs). */
    private val backoff = HashMap<String, Pair<Int, Long>>()
    private val net = Mutex()
    /** Guards the in-memory state; not held across network requests. */
    private val quick = Mutex()
    private var visit = 0
    private var loaded = false
    /** Time of the last Commons request, used to space requests by [commonsSpacingMs]. */
    private var lastCommonsAt = 0L

    private fun key(b: ThemeBackdrops.Backdrop) = ThemeBackdrops.key(b.id)

    private suspend fun load() {
        if (loaded) return
        loaded = true
        try {
            val sa = JSONArray(store.get("theme_backdrop_seen_v1", "[]"))
            for (i in 0 until sa.length()) seen.add(sa.getString(i))
            val co = JSONObject(store.get("theme_backdrop_cont_v1", "{}"))
            for (k in co.keys()) cont[k] = co.getString(k)
            val ra = JSONArray(store.get("theme_backdrop_ready_v1", "[]"))
            for (i in 0 until ra.length()) {
                val o = ra.getJSONObject(i)
                val b = ThemeBackdrops.Backdrop(
                    title = o.getString(""),
                    imageUrl = o.getString(""),
                    pageUrl = o.getString(""),
                    artist = o.getString(""),
                    license = o.getString(""),
                    category = o.getString(""),
                    source = o.optString("", "Wikimedia Commons"),
                    id = o.optString("", o.getString("")),
                    localPath = o.optString("").takeIf { it.isNotBlank() },
                )
                if (b.localPath != null && java.io.File(b.localPath).length() > 0 && key(b) !in seen) ready.addLast(b)
            }
        } catch (e: Exception) {
            // Keep whatever was read before the failure.
        }
        runCatching {
            val keepPaths = ready.mapNotNull { it.localPath }.toSet()
            cacheDir?.listFiles()?.forEach { f -> if (f.path !in keepPaths) f.delete() }
        }
    }

    private suspend fun persist() {
        try {
            store.put("theme_backdrop_seen_v1", JSONArray(seen.toList()).toString())
            store.put("theme_backdrop_cont_v1", JSONObject(cont).toString())
            val ra = JSONArray()
            for (b in ready) {
                ra.put(
                    JSONObject()
                        .put("", b.title)
                        .put("", b.imageUrl)
                        .put("", b.pageUrl)
                        .put("", b.artist)
                        .put("", b.license)
                        .put("", b.category)
                        .put("", b.source)
                        .put("", b.id)
                        .put("", b.localPath.orEmpty()),
                )
            }
            store.put("theme_backdrop_ready_v1", ra.toString())
        } catch (e: Exception) {
            // Persisting is best effort.
        }
    }

    /** Number of downloaded backdrops waiting to be shown. */
    suspend fun readyCount(): Int = quick.withLock { ready.size }

    /**
     * Returns the next backdrop for [themeId], preferring a downloaded one.
     * Otherwise searches up to three categories of the theme's rotation and
     * returns the first candidate found, or null.
     */
    suspend fun next(themeId: String): ThemeBackdrops.Backdrop? {
        quick.withLock {
            load()
            popReady(themeId)?.also { visit++; return it }
        }
        net.withLock {
            quick.withLock { popReady(themeId) }?.also { visit++; return it }
            ThemeBackdrops.rotationOrder(themeId, visit++).take(3).forEach { cat ->
                findCandidate(cat)?.let { c -> quick.withLock { markShown(c) }; return c }
            }
        }
        return null
    }

    /**
     * Downloads backdrops into [cacheDir] until [target] are ready. Makes at most
     * `target + 3` attempts and stops early once every search host is backed off.
     */
    suspend fun prefetch(themeId: String, target: Int = 3) {
        val dir = cacheDir ?: return
        quick.withLock { load() }
        runCatching { dir.mkdirs() }
        var attempts = 0
        while (attempts < target + 3) {
            attempts++
            val have = quick.withLock { ready.size }
            if (have >= target) return
            val got = net.withLock {
                val cat = ThemeBackdrops.rotationOrder(themeId, visit + attempts).first()
                val c = findCandidate(cat)
                if (c != null) {
                    val file = java.io.File(dir, "${key(c)}.img")
                    val part = java.io.File(dir, "${key(c)}.part")
                    if (download(c.imageUrl, part) && (part.renameTo(file) || file.exists())) {
                        quick.withLock {
                            ready.addLast(c.copy(localPath = file.path))
                            persist()
                        }
                    } else {
                        runCatching { part.delete() }
                        quick.withLock {
                            seen.add(key(c)) // download failed; don't offer it again
                            persist()
                        }
                    }
                }
                c
            }
            if (got == null && allBackedOff()) return
        }
    }

    /** Pops a verified ready image, preferring the theme's own category. */
    private suspend fun popReady(themeId: String): ThemeBackdrops.Backdrop? {
        val want = ThemeBackdrops.categoryForTheme(themeId)
        while (ready.isNotEmpty()) {
            val b = ready.firstOrNull { it.category == want } ?: ready.first()
            ready.remove(b)
            if (key(b) in seen || b.localPath == null || !File(b.localPath).exists()) {
                persist() // drop the dead entry from the persisted ready list
                continue
            }
            markShown(b)
            return b
        }
        return null
    }

    private suspend fun markShown(b: ThemeBackdrops.Backdrop) {
        seen.add(key(b))
        val prev = current
        current = b
        // Delete the previous display copy once a different one is shown.
        if (prev?.localPath != null && prev.localPath != b.localPath) {
            runCatching { File(prev.localPath).delete() }
        }
        persist()
    }

    private fun taken(b: ThemeBackdrops.Backdrop): Boolean =
        key(b) in seen || ready.any { key(it) == key(b) } ||
            current?.let { key(it) == key(b) } == true

    private fun inBackoff(host: String): Boolean =
        (backoff[host]?.second ?: 0L) > clock()

    private fun allBackedOff(): Boolean = inBackoff(COMMONS) && inBackoff(OPENVERSE)

    private fun failed(host: String, retryAfterSec: Long?) {
        val n = (backoff[host]?.first ?: 0) + 1
        backoff[host] = n to (clock() + ThemeBackdrops.backoffMs(n, retryAfterSec))
    }

    private fun ok(host: String) {
        backoff.remove(host)
    }

    /** Asks each host that is not backed off for an unseen candidate in [cat]. */
    private suspend fun findCandidate(cat: String): ThemeBackdrops.Backdrop? {
        // Alternate the host lead per round so neither is a permanent primary;
        // a backed-off host fails over to the other within the same round.
        val hosts = if ((visit + cat.length) % 2 == 0) {
            listOf(COMMONS, OPENVERSE)
        } else {
            listOf(OPENVERSE, COMMONS)
        }
        for (host in hosts) {
            if (inBackoff(host)) continue
            val found = when (host) {
                COMMONS -> commonsCandidate(cat)
                else -> openverseCandidate(cat)
            }
            if (found != null) return found
        }
        return null
    }

    /**
     * GET with host-keyed backoff bookkeeping. Returns the body on 200, otherwise
     * `null`; 429/503 put the host into backoff. Commons requests are spaced by
     * [commonsSpacingMs].
     */
    private suspend fun fetchStatus(host: String, url: String): String? {
        if (host == COMMONS) {
            val wait = lastCommonsAt + commonsSpacingMs - clock()
            if (wait > 0) delay(wait)
            lastCommonsAt = clock()
        }
        val r = runCatching { http(url) }.getOrDefault(ThemeBackdrops.Http(-1, null))
        if (r.code == 200 && r.body != null) {
            ok(host)
            return r.body
        }
        if (r.code == 429 || r.code == 503) failed(host, r.retryAfterSec)
        return null
    }

    /**
     * Commons search over the category's Commons categories plus subcategories
     * found earlier, in random order. Fetches at most three pages per category and
     * takes no new category after four requests. Continuation cursors and found
     * subcategories are persisted.
     */
    private suspend fun commonsCandidate(cat: String): ThemeBackdrops.Backdrop? {
        val subsKey = "__subs__$cat"
        val knownSubs = (cont[subsKey] ?: "").split(*charArrayOf()).filter { it.isNotBlank() }
        val queue = ArrayDeque(
            ((ThemeBackdrops.categories[cat].orEmpty() + knownSubs).distinct()).shuffled(),
        )
        val seenCats = HashSet<String>()
        var hops = 0
        while (queue.isNotEmpty() && hops < 4) {
            val category = queue.removeFirst()
            if (!seenCats.add(category)) continue
            for (page in 0 until 3) { // at most 3 pages per category per call
                val fresh = pool.getOrPut(category) { ArrayDeque() }
                while (fresh.isNotEmpty()) {
                    val b = fresh.removeFirst()
                    if (!taken(b)) return b
                }
                val cursor = cont[category]
                if (cursor == "END") break
                hops++
                val body = fetchStatus(
                    COMMONS,
                    ThemeBackdrops.apiUrl(category, cursor?.takeIf { it.isNotBlank() }),
                ) ?: return null // request failed: give up for this call
                val parsed = try {
                    ThemeBackdrops.parse(body, cat)
                } catch (e: Exception) {
                    emptyList<ThemeBackdrops.Backdrop>() to null
                }
                val subcats = try {
                    ThemeBackdrops.parseSubcats(body)
                } catch (e: Exception) {
                    emptyList()
                }
                if (subcats.isNotEmpty()) {
                    // Remember found subcategories and search them next.
                    cont[subsKey] = ((cont[subsKey] ?: "").split(*charArrayOf()) + subcats).filter { it.isNotBlank() }
                        .distinct().joinToString("\n")
                    subcats.filter { it !in seenCats }.shuffled().forEach { queue.addFirst(it) }
                }
                cont[category] = parsed.second ?: "END"
                quick.withLock { persist() }
                fresh.addAll(parsed.first.shuffled())
                if (parsed.first.isEmpty() && subcats.isNotEmpty()) break
            }
        }
        return null
    }

    /**
     * Openverse search over the category's query phrases in random order, at most
     * two requests per call. The next page per phrase is persisted (`END` once the
     * known page range, capped at 12, is reached).
     */
    private suspend fun openverseCandidate(cat: String): ThemeBackdrops.Backdrop? {
        val phrases = (ThemeBackdrops.openverseQueries[cat].orEmpty()).shuffled()
        var pages = 0
        for (phrase in phrases) {
            val poolKey = "" + phrase
            val fresh = pool.getOrPut(poolKey) { ArrayDeque() }
            while (fresh.isNotEmpty()) {
                val b = fresh.removeFirst()
                if (!taken(b)) return b
            }
            if (pages >= 2) return null // at most 2 requests per call
            val marker = cont[poolKey]
            val page = if (marker == "END") null else marker?.toIntOrNull() ?: 1
            if (page == null && marker == "END") continue
            pages++
            val body = fetchStatus(
                OPENVERSE,
                ThemeBackdrops.openverseUrl(phrase, page ?: 1),
            ) ?: return null
            val parsed = try {
                ThemeBackdrops.parseOpenverse(body, cat)
            } catch (e: Exception) {
                emptyList<ThemeBackdrops.Backdrop>() to 0
            }
            cont[poolKey] = when {
                page!! >= minOf(parsed.second, 12) -> "END"
                else -> (page + 1).toString()
            }
            quick.withLock { persist() }
            fresh.addAll(parsed.first.shuffled())
            while (fresh.isNotEmpty()) {
                val b = fresh.removeFirst()
                if (!taken(b)) return b
            }
        }
        return null
    }
}
