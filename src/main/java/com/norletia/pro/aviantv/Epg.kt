/*
 * Fetches an XMLTV guide for each URL over OkHttp, streams it through a pull parser and caches the
 * resulting channel-to-programme map in guides. nowNext turns a channel's epgId into a guide URL
 * and a channel key, then uses a fresh cached guide or calls load. load is synchronized, so
 * concurrent callers for a URL wait and then reuse the guide just stored. A failed fetch or parse
 * caches nothing and yields an empty list.
 */
package com.norletia.pro.aviantv

import android.util.Xml
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

// XMLTV EPG: one map per guide URL holding up to four programmes per channel that
// end after now and start within the next 6h; a guide is reloaded once it is 3h old.
object Epg {
    /**
     * start and stop are epoch milliseconds; desc is null when the programme has no desc text.
     */
    data class Prog(val start: Long, val stop: Long, val title: String, val desc: String?)
    /**
     * at is the load time, which the 3h freshness check uses.
     */
    private class Guide(val at: Long, val map: Map<String, List<Prog>>)

    private val guides = ConcurrentHashMap<String, Guide>()
    private val loading = ConcurrentHashMap<String, Boolean>()
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val fmt = ThreadLocal.withInitial { SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US) }

    // XMLTV time; a value without an offset is read as UTC. Unparsable or missing gives 0.
    private fun parseTime(s: String?): Long = try {
        val t = s!!.trim()
        // A 14-digit value gets " +0000" appended. An offset without a space, such as "...+0100",
        // is cut off by take(14) and read as UTC.
        val tmp = if (t.length > 14 && t.contains(' ')) t else t.take(14) + " +0000"
        fmt.get()!!.parse(tmp)!!.time
    } catch (_: Throwable) { 0L }

    // Up to two programmes that have not ended yet, ordered by start, else empty.
    fun nowNext(c: Channel): List<Prog> {
        // Without '|', the whole epgId is the key and srcKey falls back to c.source.
        val raw = c.epgId ?: return emptyList()
        val key    = raw.substringAfter('|')             // channel id used for matching
        val srcKey = raw.substringBefore('|', c.source)  // bare source key for its guide
        val url = Sources.epgUrl(srcKey) ?: return emptyList()
        val guide = guides[url]?.takeIf { System.currentTimeMillis() - it.at < 3 * 3600_000L }
            ?: load(url) ?: return emptyList()
        val now = System.currentTimeMillis()
        // Tries the exact id, then the part before the first '-', so "abc-hd" falls back to "abc".
        val list = guide.map[key] ?: guide.map[key.substringBefore('-')] ?: return emptyList()
        // Filters again because time has passed since load; a cached list can hold up to four
        // entries.
        return list.filter { it.stop > now }.sortedBy { it.start }.take(2)
    }

    @Synchronized
    private fun load(url: String): Guide? {
        // Checks again under the lock, so a thread that waited reuses the guide just loaded
        // instead of fetching again.
        guides[url]?.let { if (System.currentTimeMillis() - it.at < 3 * 3600_000L) return it }
        if (loading.putIfAbsent(url, true) != null) return null
        return try {
            // The window is fixed at load time, so a cached map does not gain programmes as it
            // ages.
            val now = System.currentTimeMillis(); val horizon = now + 6 * 3600_000L
            val map = HashMap<String, MutableList<Prog>>()
            Repo.http.newCall(
                Request.Builder().url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36")
                    .build()
            ).execute().use { r ->
                if (!r.isSuccessful) return null
                // mark/reset needs a buffered stream.
                val bb = r.body!!.byteStream().let { it as? BufferedInputStream ?: BufferedInputStream(it, 65536) }
                // gzip magic bytes decide whether the body is compressed
                bb.mark(4)
                // && skips the second read when the first byte is not 0x1f; mark(4) covers both
                // reads.
                val gz = bb.read() == 0x1f && bb.read() == 0x8b
                bb.reset()
                val p = Xml.newPullParser()
                p.setInput(if (gz) GZIPInputStream(bb, 65536) else bb, null)
                var ch: String? = null; var st = 0L; var sp = 0L; var t: String? = null; var d: String? = null; var cur: String? = null
                var ev = p.eventType
                while (ev != XmlPullParser.END_DOCUMENT) {
                    when (ev) {
                        XmlPullParser.START_TAG -> when (p.name ?: "") {
                            "programme" -> { val s = parseTime(p.getAttributeValue(null, "start")); val e = parseTime(p.getAttributeValue(null, "stop"))
                                // An unparsable stop of 0 fails e > now, so that programme is
                                // skipped.
                                ch = if (e > now && s < horizon) p.getAttributeValue(null, "channel") else null; st = s; sp = e; t = null; d = null }
                            "title" -> cur = if (ch != null) "title" else null
                            "desc" -> cur = if (ch != null) "desc" else null
                        }
                        // Only the first TEXT event of each element is kept.
                        XmlPullParser.TEXT -> when (cur) { "title" -> if (t == null) t = p.text; "desc" -> if (d == null) d = p.text }
                        // A programme is stored only with a channel in window and a title, at most
                        // four per channel in document order.
                        XmlPullParser.END_TAG -> when (p.name ?: "") {
                            "programme" -> { if (ch != null && t != null) { val lst = map.getOrPut(ch) { ArrayList(3) }; if (lst.size < 4) lst.add(Prog(st, sp, t, d)) }; ch = null }
                            "title", "desc" -> cur = null
                        }
                    }
                    ev = p.next()
                }
                Guide(now, map).also { guides[url] = it }
            }
        } catch (_: Throwable) { null } finally { loading.remove(url) }
    }
}
