package com.norletia.pro.home

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * "Recently Highlighted" rail feed.
 *
 * Sources:
 * - Google Trends Trending Now RSS:
 *   https://trends.google.com/trending/rss?geo=<CC>&hl=<lang>
 *   (trends with a picture and related news items with article links)
 * - Wikipedia most-read:
 *   https://<lang>.wikipedia.org/api/rest_v1/feed/featured/YYYY/MM/DD
 *   (the day's top-viewed articles in that language, with thumbnails)
 */
object RecentHighlights {

    // Unicode block of each language's script. Latin-script languages (en,
    // fr, de, es, it, pt, …) have no range: letters at or above U+0250
    // count as foreign for them.
    private val SCRIPT: Map<String, IntRange> = mapOf(
        "hi" to (0x0900..0x097F), "mr" to (0x0900..0x097F), "ne" to (0x0900..0x097F),
        "bn" to (0x0980..0x09FF), "as" to (0x0980..0x09FF),
        "gu" to (0x0A80..0x0AFF), "pa" to (0x0A00..0x0A7F),
        "or" to (0x0B00..0x0B7F), "ta" to (0x0B80..0x0BFF),
        "te" to (0x0C00..0x0C7F), "kn" to (0x0C80..0x0CFF),
        "ml" to (0x0D00..0x0D7F),
        "ar" to (0x0600..0x06FF), "ur" to (0x0600..0x06FF), "fa" to (0x0600..0x06FF),
        "he" to (0x0590..0x05FF),
        "ru" to (0x0400..0x04FF), "uk" to (0x0400..0x04FF),
        "el" to (0x0370..0x03FF), "th" to (0x0E00..0x0E7F),
        "ja" to (0x3040..0x30FF),
        "ko" to (0xAC00..0xD7AF),
        "zh" to (0x4E00..0x9FFF),
    )

    // ── URL builders ──────────────────────────────────────────────────

    /** hl=lang asks for the embedded news titles in the user's language
     *  (titles are still checked by script match in [parseGoogleTrends]). */
    fun trendsUrl(geo: String, lang: String): String =
        "https://trends.google.com/trending/rss?geo=${geo.uppercase()}&hl=$lang"

    /** Featured feed for the UTC date [daysAgo] days before [now]
     *  (yesterday by default). */
    fun wikiMostReadUrl(lang: String, daysAgo: Int = 1, now: Long = System.currentTimeMillis()): String {
        // A new formatter is built per call because several fetch threads call this at once. UTC
        // keeps the feed date independent of the device zone. For example, daysAgo = 2 subtracts
        // 172,800,000 ms.
        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return "https://$lang.wikipedia.org/api/rest_v1/feed/featured/" +
            sdf.format(Date(now - daysAgo.toLong() * 24L * 60 * 60 * 1000))
    }

    // ── Parsers ───────────────────────────────────────────────────────

    private fun tag(xml: String, t: String): String? =
        Regex("""(?is)<$t\b[^>]*>(?:<!\[CDATA\[)?(.*?)(?:]]>)?</$t>""")
            .find(xml)?.groupValues?.getOrNull(1)?.trim()

    /** True when at least ~60% of [text]'s letters sit in [lang]'s own
     *  script bucket. Latin-script languages require only ~60% Latin too,
     *  but that still rejects fully-foreign titles (CJK/Cyrillic/Arabic). */
    fun inLangScript(text: String, lang: String): Boolean {
        val letters = text.filter { it.isLetter() }
        // Text with no letters (empty, or digits only) never matches, so a news item with a blank
        // title is never picked.
        if (letters.isEmpty()) return false
        // Region suffixes are dropped, so "pt-BR" is looked up as "pt". Codes missing from SCRIPT
        // take the Latin branch.
        val code = lang.substringBefore('-').lowercase()
        val range = SCRIPT[code]
        val native = if (range != null) {
            // Japanese text mixes kana with kanji, so CJK ideographs count as native for "ja" as
            // well as the kana block.
            letters.count { it.code in range || (code == "ja" && it.code in 0x4E00..0x9FFF) }
        } else {
            // Latin languages: foreign = everything past the extended-Latin
            // block (CJK, Cyrillic, Arabic, Hangul all start above 0x0250).
            letters.count { it.code < 0x0250 }
        }
        // Integer form of a 60% share, which avoids floating point. For example, 5 letters need 3
        // native ones (30 >= 30), and 7 letters need 5 (50 >= 42, while 4 would give 40).
        return native * 10 >= letters.length * 6
    }

    /**
     * Google Trends trending RSS → "Recently Highlighted" items.
     *
     * Each trend links to the FIRST related `ht:news_item` that has a URL
     * and whose title is in [lang]'s script; trends without such an item
     * are skipped. The news item's picture is used when it is an http(s)
     * URL, otherwise the trend's `ht:picture`. The approximate traffic, if
     * present, is appended to the summary.
     */
    fun parseGoogleTrends(xml: String, lang: String): List<HighlightItem> {
        val out = ArrayList<HighlightItem>()
        for (block in Regex("""(?is)<item>(.*?)</item>""").findAll(xml)) {
            val x = block.groupValues[1]
            val title = tag(x, "title")?.let(RssParser::decode) ?: continue
            val traffic = tag(x, "ht:approx_traffic").orEmpty()
            val publishedAt = RssParser.parseDate(tag(x, "pubDate"))
            val picture = tag(x, "ht:picture")?.let(RssParser::decode)

            val news = Regex("""(?is)<ht:news_item>(.*?)</ht:news_item>""")
                .findAll(x).map { it.groupValues[1] }.toList()
            val pick = news.firstOrNull {
                !tag(it, "ht:news_item_url").isNullOrBlank() &&
                    inLangScript(tag(it, "ht:news_item_title").orEmpty().let(RssParser::decode), lang)
            } ?: continue

            val link = tag(pick, "ht:news_item_url")?.let(RssParser::decode) ?: continue
            // "http" also matches "https".
            if (!link.startsWith("http")) continue

            // Tags are stripped after entity decoding, so markup that arrived entity-encoded is
            // removed too.
            val headline = (tag(pick, "ht:news_item_title") ?: title)
                .let(RssParser::decode)
                .replace(Regex("""<[^>]+>"""), "")

            // The hash is masked to an unsigned 32-bit value before base-36 encoding, so the id
            // never carries a minus sign. The same link always gives the same id.
            out.add(HighlightItem(
                id = "gt_" + link.hashCode().toLong().and(0xffffffffL).toString(36),
                title = headline.take(160),
                summary = buildString {
                    append("Trending search: ").append(title)
                    if (traffic.isNotBlank()) append(" \u00b7 ").append(traffic).append(" searches")
                },
                url = link,
                source = (tag(pick, "ht:news_item_source")?.let(RssParser::decode) ?: "News").take(60),
                emoji = "\uD83D\uDCC8", // chart-increasing, not a count
                imageUrl = tag(pick, "ht:news_item_picture")
                    ?.let(RssParser::decode)
                    ?.takeIf { it.startsWith("http") }
                    ?: picture,
                publishedAt = publishedAt,
                category = "trending",
                lang = lang,
            ))
        }
        return out
    }

    /**
     * Wikipedia featured-feed `mostread` block → items. Namespace 0 only
     * (no talk pages, user pages, or special pages), main page filtered,
     * articles without an http(s) thumbnail skipped. The snippet appends
     * the reader count ("44,400 readers") when the feed has one, and any
     * "?utm_" query is stripped from the thumbnail URL.
     */
    fun parseWikiMostRead(json: String, lang: String): List<HighlightItem> {
        val out = ArrayList<HighlightItem>()
        // Malformed JSON gives an empty list, which makes fetch fall back to the day before.
        val root = try { JSONObject(json) } catch (e: Exception) { return out }
        val mostread = root.optJSONObject("mostread") ?: return out
        // Real per-day timestamps from the endpoint itself.
        val publishedAt = RssParser.parseDate(mostread.optString("date").removeSuffix("Z"))
        val articles = mostread.optJSONArray("articles") ?: return out
        for (i in 0 until articles.length()) {
            val a = articles.optJSONObject(i) ?: continue
            val title = a.optString("normalizedtitle").ifBlank { a.optString("title").replace('_', ' ') }
            if (title.isBlank()) continue
            // A missing namespace object counts as namespace 0.
            if ((a.optJSONObject("namespace")?.optInt("id", 0) ?: 0) != 0) continue
            if (title.startsWith("Main Page") || title.contains("Special:")) continue

            val thumb = a.optJSONObject("thumbnail")?.optString("source").orEmpty()
            if (!thumb.startsWith("http")) continue
            // Page link: the API's mobile URL (openable), locale fallback otherwise.
            val link = a.optJSONObject("content_urls")?.optJSONObject("mobile")
                ?.optString("page")?.takeIf { it.startsWith("http") }
                ?: "https://$lang.m.wikipedia.org/wiki/${a.optString("title")}"
            // optLong gives 0 when "views" is absent, and then no reader count is appended.
            val views = a.optLong("views")

            out.add(HighlightItem(
                id = "wk_" + link.hashCode().toLong().and(0xffffffffL).toString(36),
                title = title.take(160),
                summary = buildString {
                    append(a.optString("description").ifBlank { a.optString("extract").take(200) })
                    // %,d groups digits using the default locale. For example, 44400 becomes
                    // "44,400" under an English locale.
                    if (views > 0) append(" \u00b7 ").append(String.format("%,d", views)).append(" readers")
                },
                url = link,
                source = "Wikipedia \u00b7 most read",
                emoji = "\uD83D\uDCDA", // books — never a count
                imageUrl = thumb.substringBefore("?utm_"),
                publishedAt = publishedAt,
                category = "trending",
                lang = lang,
            ))
        }
        return out
    }

    // ── Fetch ─────────────────────────────────────────────────────────

    /** Drops every item of [items] that [StoryClusterer] judges to be the
     *  same story as one in [against] or as an earlier kept item. */
    fun dedupe(items: List<HighlightItem>, against: List<HighlightItem>): List<HighlightItem> {
        val cl = StoryClusterer()
        // News-feed stories are admitted first, so any highlight matching one is rejected. admit()
        // returning true means the item was kept.
        against.forEach { cl.admit(it.title, it.url) }
        return items.filter { cl.admit(it.title, it.url) }
    }

    /** Build the rail. Interleaves Google and Wikipedia; if both come up
     *  short of [limit], the news feed itself tops the rail up. Items
     *  without an image are dropped. */
    fun fetch(
        prefs: NewsPrefs,
        trendingNews: List<HighlightItem>,
        limit: Int = 12,
        fetcher: (String) -> String? = NewsHttp::get,
    ): List<HighlightItem> {
        // Trends use only the first language, while most-read covers up to two.
        val lang = prefs.langs.firstOrNull() ?: "en"
        // At most two trending geos; India when the user has none set.
        val geos = prefs.countries.ifEmpty { setOf("IN") }.take(2)

        val gtItems = ArrayList<HighlightItem>()
        val wkItems = ArrayList<HighlightItem>()
        val pool = ArrayList<Thread>()
        for (geo in geos) pool.add(Thread {
            // A failed fetch or a null body contributes nothing for that geo. Both lists are
            // shared across threads, so every add happens under the list's lock.
            runCatching { fetcher(trendsUrl(geo, lang)) }.getOrNull()?.let { xml ->
                synchronized(gtItems) { gtItems.addAll(parseGoogleTrends(xml, lang)) }
            }
        })
        // Most-read: yesterday first, then the day before, until one
        // returns articles.
        for (wl in prefs.langs.ifEmpty { setOf("en") }.take(2)) pool.add(Thread {
            // back takes only the values 1 and 2, so at most two days are tried.
            for (back in 1 until 3) {
                val rows = runCatching { fetcher(wikiMostReadUrl(wl, back)) }.getOrNull()
                    ?.let { parseWikiMostRead(it, wl) }.orEmpty()
                if (rows.isNotEmpty()) {
                    synchronized(wkItems) { wkItems.addAll(rows) }
                    break
                }
            }
        })
        pool.forEach { it.start() }
        // Each join waits up to 15 s from the moment it is called. If every thread hangs, up to
        // four threads can hold the caller for about 60 s.
        pool.forEach { it.join(15_000) }

        val ranked = ArrayList<HighlightItem>()
        // Threads that outlived the join timeout may still be adding.
        val gt = synchronized(gtItems) { gtItems.filter { !it.imageUrl.isNullOrBlank() } }
            .sortedByDescending { it.publishedAt }
        val wk = synchronized(wkItems) { ArrayList(wkItems) }
        // Alternates the two sources starting with Google. For example, 3 Google items and 1
        // Wikipedia item give gt0, wk0, gt1, gt2.
        for (i in 0 until maxOf(gt.size, wk.size)) {
            gt.getOrNull(i)?.let { ranked.add(it) }
            wk.getOrNull(i)?.let { ranked.add(it) }
        }

        // Drop duplicates against the news feed and each other.
        var out = dedupe(ranked, trendingNews)

        // Top up with news (with images) when the two sources can't fill the rail.
        if (out.size < limit) {
            val newsTop = runCatching {
                // "top" is added to the user's categories so the news top-up always draws on that
                // category. Any failure here yields no extra items.
                NewsFeedSession(prefs.copy(categories = prefs.categories + "top"), fetcher)
                    .nextBatch(120)
                    .filter { !it.imageUrl.isNullOrBlank() }
            }.getOrDefault(emptyList())
            // out comes before newsTop, so when a news item and a highlight are the same story,
            // the highlight is the one kept.
            out = dedupe(out + newsTop, trendingNews) // keep trends ahead of news
        }
        return out.take(limit)
    }
}
