/*
 * Finds Dailymotion videos through the public REST API and turns the results into YtRelated.Item
 * rows tagged with this provider's id. Both related and search build an API URL with the shared
 * FIELDS list, fetch it via OnlineProviders.get, and pass the body through parse. related also
 * stores its results under the key "dm:<id>" in YtRelated's cache, including empty lists. idFrom
 * pulls the video id out of a link, and playUrl and artwork rebuild URLs from that id.
 */
package com.norletia.pro.music

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Dailymotion provider — public REST API, plays by ID. */
object DailymotionProvider : OnlineProvider {
    override val id = "dailymotion"; override val name = "Dailymotion"
    override val hosts = listOf("dailymotion.com", "dai.ly")
    override val suggests = true
    private val ID = Regex("(?:dailymotion\\.com/(?:video|embed/video)/|dai\\.ly/|[?&]video=)([a-zA-Z0-9]{5,10})")
    override fun idFrom(url: String): String = ID.find(url)?.groupValues?.get(1) ?: ""

    private const val FIELDS = "id,title,owner.screenname,duration,thumbnail_360_url,explicit"

    /** Parses an API result list, dropping explicit items, items without id or
     *  title, and the [exclude] id. Returns an empty list on malformed input. */
    fun parse(json: String, exclude: String = ""): List<YtRelated.Item> = runCatching {
        val arr = JSONObject(json).optJSONArray("list") ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { !it.optBoolean("explicit") }
            .mapNotNull { o ->
                val vid = o.optString("id"); val title = o.optString("title")
                // In related, exclude is the seed id, so a video never appears in its own related
                // list.
                if (vid.isBlank() || title.isBlank() || vid == exclude) return@mapNotNull null
                // The last argument is this object's id, "dailymotion", not the video id.
                YtRelated.Item(vid, title, o.optString("owner.screenname"),
                    duration(o.optLong("duration")), o.optString("thumbnail_360_url"), id)
            }
    }.getOrDefault(emptyList())

    override fun related(itemId: String, hl: String): List<YtRelated.Item> {
        if (itemId.isBlank()) return emptyList()
        YtRelated.cached("dm:$itemId")?.let { return it }
        val out = OnlineProviders.get("https://api.dailymotion.com/video/$itemId/related?fields=$FIELDS&limit=25&family_filter=true")
            ?.let { parse(it, itemId) } ?: emptyList()
        YtRelated.remember("dm:$itemId", out)
        return out
    }

    override fun search(query: String, hl: String): List<YtRelated.Item> {
        // The query is trimmed and cut to 150 characters before URL encoding; blank input returns
        // an empty list without a request.
        val q = query.trim().take(150); if (q.isEmpty()) return emptyList()
        return OnlineProviders.get("https://api.dailymotion.com/videos?search=${URLEncoder.encode(q, "UTF-8")}&fields=$FIELDS&limit=25&family_filter=true")
            ?.let { parse(it) } ?: emptyList()
    }

    /**
     * currentUrl is ignored, so the page URL comes from the id alone.
     */
    override fun playUrl(itemId: String, currentUrl: String): String = "https://www.dailymotion.com/video/$itemId"
    override fun artwork(itemId: String): String =
        if (itemId.isBlank()) "" else "https://www.dailymotion.com/thumbnail/video/$itemId"
}
