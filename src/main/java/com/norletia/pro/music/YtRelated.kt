/*
 * Turns innertube WEB JSON into a deduplicated, capped list of video cards and keeps recent
 * results per video id in a small in-memory cache. parse starts a recursive walk over the parsed
 * tree. Each walk step recognises four card shapes and hands their fields to add, which filters by
 * id pattern, exclusion, blank title, duplicates and the max count. post and body build and send a
 * JSON POST and return the raw response text. cached, remember and forget share one LRU map and
 * synchronize on it for every access.
 */
package com.norletia.pro.music

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * YtRelated — parses innertube (WEB) JSON responses into video cards
 * and keeps a small in-memory cache of related results per video id.
 */
object YtRelated {

    /** A YouTube video card resolved from a related shelf / search results. */
    data class Item(
        val id: String,
        val title: String,
        val channel: String,
        val duration: String,
        /** Cover thumbnail URL; blank when the item carries no own art. */
        val thumbUrl: String = "",
        val provider: String = "youtube",
    ) {
        /** The item's own art when present, else the YouTube frame. */
        val thumb: String
            get() = thumbUrl.ifBlank { "https://i.ytimg.com/vi/$id/mqdefault.jpg" }
    }

    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
    private const val WEB_VERSION = "2.20241126.01.00"
    /**
     * Matches exactly 11 characters from letters, digits, underscore and hyphen, so an empty
     * videoId from optString is rejected in add.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{11}$")
    /**
     * 30 * 60,000 = 1,800,000 ms, or thirty minutes; cached accepts an entry only while its age is
     * strictly below this.
     */
    const val TTL_MS = 30 * 60_000L

    // ── response cache + inflight dedup ───────────────────────────────────
    // Access-ordered LRU (at most 60 entries); entries expire after TTL_MS.
    private val cache = object : LinkedHashMap<String, Pair<Long, List<Item>>>(32, 0.75f, true) {
        // The true access-order flag makes every read move an entry to the tail. This check runs
        // after each put, so the 61st distinct id evicts the least recently used entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, List<Item>>>?) = size > 60
    }
    private val inflight = ConcurrentHashMap<String, CountDownLatch>()
    // Two daemon worker threads.
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "yt-related").apply { isDaemon = true } }

    /** Walks any innertube JSON collecting video cards. */
    fun parse(json: String, exclude: String = "", max: Int = 25): List<Item> {
        // Keyed by id, so a card that appears in several shelves keeps its first position and
        // first values.
        val out = LinkedHashMap<String, Item>()
        // Bad JSON or any error during the walk is swallowed, and the cards collected before the
        // throw are still returned; an unparseable string gives an empty list.
        try { walk(out, max, exclude, JSONObject(json), 0) } catch (_: Throwable) {}
        return out.values.toList()
    }

    /**
     * Tries simpleText, then content, then joins the runs' text pieces. For example, runs
     * [{"text":"Foo "},{"text":"Bar"}] gives "Foo Bar". A missing object or missing keys give "".
     */
    private fun text(o: JSONObject?): String {
        if (o == null) return ""
        o.optString("simpleText").let { if (it.isNotBlank()) return it }
        o.optString("content").let { if (it.isNotBlank()) return it }      // lockupViewModel
        val runs = o.optJSONArray("runs") ?: return ""
        return (0 until runs.length()).joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() }
    }

    private fun add(
        out: LinkedHashMap<String, Item>, max: Int, exclude: String,
        id: String, title: String, channel: String, dur: String,
    ) {
        // With max 25, every card after the 25th accepted one is ignored. The id passed as exclude
        // never appears in the output.
        if (out.size >= max || !ID.matches(id) || id == exclude) return
        if (title.isBlank() || out.containsKey(id)) return
        // thumbUrl stays blank here, so Item.thumb falls back to the frame URL built from the id.
        out[id] = Item(id, title.trim(), channel.trim(), dur.trim())
    }

    // lockupViewModel cards carry title/channel in metadata and the length in a badge.
    private fun lockup(out: LinkedHashMap<String, Item>, max: Int, exclude: String, lvm: JSONObject) {
        // Lockups with any other contentType are skipped before any field is read.
        if (lvm.optString("contentType") != "LOCKUP_CONTENT_TYPE_VIDEO") return
        val id = lvm.optString("contentId")
        val meta = lvm.optJSONObject("metadata")?.optJSONObject("lockupMetadataViewModel")
        val title = meta?.optJSONObject("title")?.optString("content").orEmpty()
        val rows = meta?.optJSONObject("metadata")?.optJSONObject("contentMetadataViewModel")?.optJSONArray("metadataRows")
        // Channel comes only from the first part of the first metadata row.
        val channel = rows?.optJSONObject(0)?.optJSONArray("metadataParts")
            ?.optJSONObject(0)?.optJSONObject("text")?.optString("content").orEmpty()
        // Badge shelf (contentImage.thumbnailViewModel.overlays…) is where lockup
        // cards hide the length.
        var dur = ""
        val overlays = lvm.optJSONObject("contentImage")?.optJSONObject("thumbnailViewModel")
            ?.optJSONArray("overlays")
        if (overlays != null) {
            for (i in 0 until overlays.length()) {
                val badges = overlays.optJSONObject(i)?.optJSONObject("thumbnailBottomOverlayViewModel")
                    ?.optJSONArray("badges") ?: continue
                for (j in 0 until badges.length()) {
                    val t = badges.optJSONObject(j)?.optJSONObject("thumbnailBadgeViewModel")
                        ?.optString("text").orEmpty()
                    // The first non-blank badge text wins, and later badges never overwrite it.
                    if (t.isNotBlank() && dur.isEmpty()) dur = t
                }
            }
        }
        add(out, max, exclude, id, title, channel, dur)
    }

    private fun renderer(out: LinkedHashMap<String, Item>, max: Int, exclude: String, o: JSONObject) {
        val id = o.optString("videoId")
        val title = text(o.optJSONObject("title"))
        // Tries shortBylineText, then ownerText, then longBylineText; the first non-blank one is
        // used.
        val channel = text(o.optJSONObject("shortBylineText")).ifBlank { text(o.optJSONObject("ownerText")) }
            .ifBlank { text(o.optJSONObject("longBylineText")) }
        val dur = text(o.optJSONObject("lengthText"))
        add(out, max, exclude, id, title, channel, dur)
    }

    private fun walk(out: LinkedHashMap<String, Item>, max: Int, exclude: String, o: Any?, depth: Int) {
        // The depth limit of 60 bounds recursion on deeply nested input. The size check ends the
        // whole walk early once max cards are held.
        if (depth > 60 || out.size >= max) return
        when (o) {
            is JSONObject -> {
                o.optJSONObject("lockupViewModel")?.let { lockup(out, max, exclude, it) }
                o.optJSONObject("compactVideoRenderer")?.let { renderer(out, max, exclude, it) }
                o.optJSONObject("videoRenderer")?.let { renderer(out, max, exclude, it) }
                // WEB "Up next" autoplay queue wraps each card as
                // { videoWithContextRenderer: { videoId, headline{runs}, lengthText, shortBylineText } }.
                o.optJSONObject("videoWithContextRenderer")?.let { v ->
                    val id = v.optString("videoId")
                    val title = text(v.optJSONObject("headline"))
                    val channel = text(v.optJSONObject("shortBylineText"))
                    val dur = text(v.optJSONObject("lengthText"))
                    add(out, max, exclude, id, title, channel, dur)
                }
                val it = o.keys()
                // Also descends into the card objects that were just handled, so nested cards are
                // found too; add drops repeated ids.
                while (it.hasNext()) walk(out, max, exclude, o.opt(it.next()), depth + 1)
            }
            is JSONArray -> for (i in 0 until o.length()) walk(out, max, exclude, o.opt(i), depth + 1)
        }
    }

    private fun body(extra: String, hl: String): String {
        // Region comes from the default locale's country, or "IN" when that is blank. extra must
        // be bare JSON members: "videoId":"x" gives {"context":{...},"videoId":"x"}.
        val gl = java.util.Locale.getDefault().country.ifBlank { "IN" }
        return """{"context":{"client":{"clientName":"WEB","clientVersion":"$WEB_VERSION","hl":"$hl","gl":"$gl"}},$extra}"""
    }

    private fun post(endpoint: String, jsonBody: String, timeoutMs: Int): String? {
        return try {
            val c = (URL("http://127.0.0.1:9/$endpoint").openConnection() as HttpURLConnection).apply {
                // The same timeout applies separately to connecting and to reading.
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", UA)
                setRequestProperty("X-YouTube-Client-Name", "1")
                setRequestProperty("X-YouTube-Client-Version", WEB_VERSION)
            }
            // The body is written before responseCode is read, and reading responseCode is what
            // completes the exchange.
            c.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            try {
                // Non-2xx responses give null. The finally block closes the error stream and
                // disconnects on both paths, and any exception becomes null.
                if (c.responseCode !in 200..299) null
                else c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally { c.errorStream?.close(); c.disconnect() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Gives null when the id is absent or its entry is 30 minutes old or more. A stale entry is
     * not removed here, and the lookup still moves it to the recent end.
     */
    fun cached(videoId: String, now: Long = System.currentTimeMillis()): List<Item>? =
        synchronized(cache) { cache[videoId]?.takeIf { now - it.first < TTL_MS }?.second }

    // Drops the cached entry for the id.
    fun forget(videoId: String) {
        // Lock on the same map as cached and remember, because LinkedHashMap is not synchronized
        // itself.
        synchronized(cache) { cache.remove(videoId) }
    }

    fun remember(videoId: String, items: List<Item>, now: Long = System.currentTimeMillis()) {
        // Empty lists are never stored, so cached keeps returning null for that id.
        if (items.isEmpty()) return
        synchronized(cache) { cache[videoId] = now to items }
    }

    fun prefetch(videoId: String, hl: String = Locale.getDefault().language.ifBlank { "en" }) {
    }

    fun related(videoId: String, hl: String = "en", timeoutMs: Int = 7000): List<Item> {
        return emptyList()
    }

    fun search(query: String, hl: String = "en", timeoutMs: Int = 7000): List<Item> {
        return emptyList()
    }
}
