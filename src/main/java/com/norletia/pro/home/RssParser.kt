package com.norletia.pro.home

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Reads RSS 2.0 and Atom feeds (news outlets, Google News, YouTube channels) into [HighlightItem]s. */
object RssParser {

    private val ITEM = Regex("<(item|entry)\\b[^>]*>(.*?)</\\1>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    private val CDATA = Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL)
    private val TAGS = Regex("<[^>]+>")
    private val IMG = Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val ENTITY = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")
    private val NAMED = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "ndash" to "–", "mdash" to "—", "hellip" to "…", "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”")

    /** Items of [xml], each labelled with [source], [category] and [lang]; [video] marks a video feed. */
    fun parse(xml: String, source: String, category: String, lang: String, video: Boolean): List<HighlightItem> =
        ITEM.findAll(xml).mapNotNull { m ->
            val x = m.groupValues[2]
            val title = text(tag(x, "title")).takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val url = (tag(x, "link")?.let { decode(strip(it)).trim() }?.takeIf { it.startsWith("http") }
                ?: attr(x, "link", "href") ?: return@mapNotNull null)
            val rawDesc = tag(x, "description") ?: tag(x, "summary") ?: tag(x, "media:description") ?: tag(x, "content") ?: ""
            val image = attr(x, "media:content", "url") ?: attr(x, "media:thumbnail", "url")
                ?: attr(x, "enclosure", "url") ?: IMG.find(decode(unwrap(rawDesc)))?.groupValues?.get(1)
            val feedSource = tag(x, "source")?.let(::text)?.takeIf { it.isNotBlank() }
            HighlightItem(
                id = url.hashCode().toUInt().toString(16),
                title = title,
                summary = text(rawDesc).take(400),
                url = url,
                source = feedSource ?: source,
                imageUrl = image?.let(::decode),
                publishedAt = parseDate(tag(x, "pubDate") ?: tag(x, "published") ?: tag(x, "updated") ?: tag(x, "dc:date")),
                category = category,
                lang = lang,
                isVideo = video,
            )
        }.toList()

    /** Decodes HTML/XML character entities (named, decimal and hex). */
    fun decode(s: String): String = ENTITY.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") || e.startsWith("#X") -> e.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
            e.startsWith("#") -> e.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) }
            else -> NAMED[e]
        } ?: m.value
    }

    private val FORMATS = listOf("EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

    /** Milliseconds of an RFC 822 or ISO 8601 date; 0 when missing or unreadable. */
    fun parseDate(s: String?): Long {
        val v = s?.let { decode(strip(it)).trim() }?.takeIf { it.isNotEmpty() } ?: return 0L
        for (f in FORMATS) {
            val fmt = SimpleDateFormat(f, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
            val d = runCatching { fmt.parse(v) }.getOrNull()
            if (d != null) return d.time
        }
        return 0L
    }

    private fun tag(x: String, name: String): String? =
        Regex("<$name\\b[^>]*>(.*?)</$name>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).find(x)?.groupValues?.get(1)

    private fun attr(x: String, name: String, a: String): String? =
        Regex("<$name\\b[^>]*\\b$a=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(x)?.groupValues?.get(1)?.let(::decode)

    private fun unwrap(s: String) = CDATA.replace(s) { it.groupValues[1] }
    private fun strip(s: String) = unwrap(s).replace(TAGS, " ")
    private fun text(s: String?): String = s?.let { decode(strip(decode(unwrap(it)))).replace(Regex("\\s+"), " ").trim() }.orEmpty()
}
