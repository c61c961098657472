// Stand-in for the news servers the home feed and its highlights rail read: Google News RSS (news.google.com:
// /rss, /rss/headlines/section/topic/<TOPIC>, /rss/search?q=… with when:<n>d|h, for the edition hl/gl), the
// publishers' own RSS and Atom feeds that home/NewsSources.kt names (feeds.bbci.co.uk … www.youtube.com/feeds/
// videos.xml), Google Trends' trending RSS (trends.google.com/trending/rss?geo=&hl=, with the ht: tags) and
// Wikipedia's featured feed (<lang>.wikipedia.org/api/rest_v1/feed/featured/Y/M/D, its mostread block). All are
// worked out from stubs/data/news: articles.json (title, link, source, language, country, topic, age in hours,
// dated back from now so the feed is always recent, image, trend), feeds.json (the source and topic each
// publisher feed carries) and mostread.json (per language). Google News links go straight to the article.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Search reads when:<n>d|h and treats every other word as a plain term. So the operators real
 * Google News search understands, such as OR, quoted phrases and site:, never match. Topic
 * sections take only named topics (WORLD, NATION and so on). The encoded topic IDs the real server
 * also accepts give 404.
 */
object News : StubHandler {
    /** The publishers' feed hosts NewsSources names. */
    val PUBLISHERS = listOf("feeds.bbci.co.uk", "www.prothomalo.com", "www.theguardian.com", "www.aljazeera.com",
        "feeds.npr.org", "rss.dw.com", "www.thehindu.com", "feeds.feedburner.com", "hnrss.org", "techcrunch.com",
        "www.theverge.com", "www.espn.com", "www.youtube.com")
    val HOSTS = listOf("news.google.com", "trends.google.com", "en.wikipedia.org", "de.wikipedia.org") + PUBLISHERS

    private val TOPIC = Regex("/rss/headlines/section/topic/([A-Z]+)")
    private val FEATURED = Regex("/api/rest_v1/feed/featured/(\\d{4})/(\\d{2})/(\\d{2})")
    private val RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC)

    private class Article(o: JSONObject) {
        val title: String = o.getString("title"); val link: String = o.getString("link"); val source: String = o.getString("source")
        val lang: String = o.getString("lang"); val country: String = o.optString("country"); val topic: String = o.getString("topic")
        val at: Instant = Instant.now().minusSeconds(o.getLong("age_h") * 3600)
        val image: String = o.optString("image"); val summary: String = o.optString("summary")
        val trend: String = o.optString("trend"); val traffic: String = o.optString("traffic")
        val video get() = link.startsWith("https://www.youtube.com/")
        /** The story's words; a search term matches a word, or starts one when it has four letters or more. */
        fun matches(term: String) = "$title $summary $topic".lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            .any { it == term || term.length >= 4 && it.startsWith(term) }
    }

    private fun articles() = JSONArray(File(StubServer.data, "news/articles.json").readText())
        .let { a -> (0 until a.length()).map { Article(a.getJSONObject(it)) } }.sortedByDescending { it.at }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    override fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val path = ex.requestURI.rawPath
        when {
            host == "news.google.com" -> googleNews(ex, path, ex.query())
            host == "trends.google.com" && path == "/trending/rss" -> trends(ex, ex.query())
            host.endsWith(".wikipedia.org") -> featured(ex, host.substringBefore('.'), path)
            else -> publisher(ex, host + path + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))
        }
    }

    private fun rss(ex: HttpExchange, title: String, link: String, items: List<String>, ns: String = "") = ex.send(200,
        "application/rss+xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"" +
            " xmlns:media=\"http://search.yahoo.com/mrss/\"$ns><channel><title>${esc(title)}</title><link>${esc(link)}</link>" +
            "<description>${esc(title)}</description>\n${items.joinToString("\n")}\n</channel></rss>\n").toByteArray())

    /** Google News: the edition's (hl/gl) stories, by topic section or by search words within when:<n>d|h. */
    private fun googleNews(ex: HttpExchange, path: String, q: Map<String, String>) {
        val lang = (q["hl"] ?: "en-US").substringBefore('-').lowercase().let { if (it == "iw") "he" else it }
        val gl = (q["gl"] ?: "US").uppercase()
        val local = { a: Article -> a.country == gl || a.country.isEmpty() }
        val edition = articles().filter { it.lang == lang && !it.video }
        val topic = TOPIC.matchEntire(path)?.groupValues?.get(1)?.lowercase()
        val (title, hits) = when {
            path == "/rss" -> "Top stories" to edition.filter(local)
            topic != null -> topic.replaceFirstChar { it.uppercase() } to edition.filter {
                it.topic == topic && (if (topic == "nation") it.country == gl else local(it) || topic == "world")
            }
            path == "/rss/search" -> {
                val words = (q["q"] ?: "").lowercase().split(' ').filter { it.isNotBlank() }
                val within = words.firstNotNullOfOrNull { Regex("when:(\\d+)([dh])").matchEntire(it) }
                    ?.let { m -> m.groupValues[1].toLong() * (if (m.groupValues[2] == "d") 86_400 else 3_600) }
                val terms = words.filter { !it.startsWith("when:") }
                "\"${q["q"]}\"" to edition.filter { a ->
                    local(a) && terms.isNotEmpty() && terms.all(a::matches) &&
                        (within == null || a.at.isAfter(Instant.now().minusSeconds(within)))
                }
            }
            else -> return ex.text(404, "Not Found")
        }
        // Each item's guid is the unsigned hash of its link, not the opaque article ID real Google
        // News gives.
        rss(ex, "$title - Google News", "https://news.google.com/?hl=${q["hl"]}&gl=$gl", hits.take(100).map { a ->
            val site = "https://" + a.link.substringAfter("://").substringBefore('/')
            "<item><title>${esc(a.title + " - " + a.source)}</title><link>${esc(a.link)}</link>" +
                "<guid isPermaLink=\"false\">${a.link.hashCode().toUInt()}</guid><pubDate>${RFC822.format(a.at)}</pubDate>" +
                "<description>${esc("<a href=\"${a.link}\" target=\"_blank\">${esc(a.title)}</a>&nbsp;&nbsp;<font color=\"#6f6f6f\">${esc(a.source)}</font>")}</description>" +
                "<source url=\"${esc(site)}\">${esc(a.source)}</source></item>"
        })
    }

    /** A publisher's feed: its source's stories (all of them for its front page, else the feed's topic), newest first. */
    private fun publisher(ex: HttpExchange, key: String) {
        val feed = JSONObject(File(StubServer.data, "news/feeds.json").readText()).optJSONObject(key)
            ?: return ex.send(404, "text/html; charset=utf-8", "<html><body><h1>Not Found</h1></body></html>".toByteArray())
        val source = feed.getString("source"); val topic = feed.getString("topic")
        val hits = articles().filter { it.source == source && (topic == "top" || it.topic == topic) }
        // This Atom form follows YouTube's channel feeds but lacks the yt:videoId, yt:channelId
        // and author elements those feeds carry.
        if (feed.optBoolean("atom")) return ex.send(200, "application/atom+xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\">" +
            "<title>${esc(source.removeSuffix(" (video)"))}</title>\n" + hits.joinToString("\n") { a ->
                val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(a.at.atOffset(ZoneOffset.UTC).withNano(0))
                "<entry><id>yt:video:${a.link.substringAfter("v=")}</id><title>${esc(a.title)}</title>" +
                    "<link rel=\"alternate\" href=\"${esc(a.link)}\"/><published>$iso</published><updated>$iso</updated>" +
                    "<media:group><media:title>${esc(a.title)}</media:title><media:thumbnail url=\"${esc(a.image)}\" width=\"480\" height=\"360\"/>" +
                    "<media:description>${esc(a.summary)}</media:description></media:group></entry>"
            } + "\n</feed>\n").toByteArray())
        rss(ex, source, "https://" + key.substringBefore('/') + "/", hits.map { a ->
            "<item><title>${esc(a.title)}</title><link>${esc(a.link)}</link><guid>${esc(a.link)}</guid>" +
                "<description>${esc(a.summary)}</description><pubDate>${RFC822.format(a.at)}</pubDate>" +
                (if (a.image.isNotEmpty()) "<media:content url=\"${esc(a.image)}\" medium=\"image\"/>" else "") + "</item>"
        })
    }

    /** Google Trends: the country's trending searches, each with its news items (the hl language first). */
    private fun trends(ex: HttpExchange, q: Map<String, String>) {
        val geo = q["geo"]?.uppercase()?.takeIf { it.isNotBlank() } ?: return ex.text(400, "geo is required")
        val hl = (q["hl"] ?: "en-US").substringBefore('-').lowercase()
        val groups = articles().filter { it.trend.isNotEmpty() && it.country == geo }.groupBy { it.trend }
        rss(ex, "Daily Search Trends", "https://trends.google.com/trending/rss?geo=$geo", groups.map { (trend, list) ->
            val news = list.sortedWith(compareBy<Article> { it.lang != hl }.thenByDescending { it.at })
            "<item><title>${esc(trend)}</title><ht:approx_traffic>${esc(list.first().traffic)}</ht:approx_traffic>" +
                "<link>https://trends.google.com/trending/rss?geo=$geo</link><pubDate>${RFC822.format(list.first().at)}</pubDate>" +
                "<ht:picture>${esc(news.first().image)}</ht:picture><ht:picture_source>${esc(news.first().source)}</ht:picture_source>" +
                news.joinToString("") { a ->
                    "<ht:news_item><ht:news_item_title>${esc(a.title)}</ht:news_item_title><ht:news_item_snippet>${esc(a.summary)}" +
                        "</ht:news_item_snippet><ht:news_item_url>${esc(a.link)}</ht:news_item_url><ht:news_item_picture>" +
                        "${esc(a.image)}</ht:news_item_picture><ht:news_item_source>${esc(a.source)}</ht:news_item_source></ht:news_item>"
                } + "</item>"
        }, " xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:ht=\"https://trends.google.com/trending/rss\"")
    }

    /** Wikipedia's featured feed for a past day: the language's most-read articles, most views first. */
    private fun featured(ex: HttpExchange, lang: String, path: String) {
        val notFound = { ex.json(404, JSONObject().put("type", "https://mediawiki.org/wiki/HyperSwitch/errors/not_found")
            .put("title", "Not found.").put("method", "get").put("uri", path)) }
        val m = FEATURED.matchEntire(path) ?: return notFound()
        val day = runCatching { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }
            .getOrNull()?.takeIf { !it.isAfter(LocalDate.now(ZoneOffset.UTC)) } ?: return notFound()
        // The real featured feed also carries tfa, image, news and onthisday blocks. Here only
        // mostread is given. A language missing from mostread.json gets an empty object.
        val rows = JSONObject(File(StubServer.data, "news/mostread.json").readText()).optJSONArray(lang)
            ?: return ex.json(200, JSONObject())
        val list = (0 until rows.length()).map { rows.getJSONObject(it) }.sortedByDescending { it.getLong("views") }
        ex.json(200, JSONObject().put("mostread", JSONObject().put("date", "${day}Z").put("articles", JSONArray(list.mapIndexed { i, r ->
            val t = r.getString("title")
            // Thumbnails are always reported as 320×213, whatever the image's real size, unlike
            // the real feed.
            JSONObject().put("views", r.getLong("views")).put("rank", i + 1).put("title", t).put("normalizedtitle", t.replace('_', ' '))
                .put("namespace", JSONObject().put("id", r.optInt("ns", 0)).put("text", ""))
                .put("description", r.optString("description")).put("extract", r.optString("extract"))
                .apply { if (r.optString("thumb").isNotEmpty()) put("thumbnail", JSONObject().put("source", r.getString("thumb")).put("width", 320).put("height", 213)) }
                .put("content_urls", JSONObject().put("desktop", JSONObject().put("page", "https://$lang.wikipedia.org/wiki/$t"))
                    .put("mobile", JSONObject().put("page", "https://$lang.m.wikipedia.org/wiki/$t")))
        }))))
    }
}
