/*
 * Searches Dailymotion videos and maps each entry to a result carrying a thumbnail, channel,
 * duration, views and a view-based engagement score. The shortsOnly flag switches id, name, group,
 * result kind and adds a duration filter, so one class serves both modes.
 */
package com.norletia.pro.search.engine

import org.json.JSONObject

/**
 * Dailymotion video search. With shortsOnly the search is restricted to short videos.
 */
class DailymotionProvider(private val shortsOnly: Boolean = false) : SearchProvider {
    /**
     * The id, name, group and kind each depend on the mode, so the two modes register as separate
     * providers.
     */
    override val id = if (shortsOnly) "dailymotion_shorts" else "dailymotion"
    override val name = if (shortsOnly) "Dailymotion (short videos)" else "Dailymotion"
    override val group = if (shortsOnly) "shorts" else "videos"
    override val kinds = setOf(if (shortsOnly) ResultKind.SHORT else ResultKind.VIDEO)
    override val pageSize = 50
    override val maxPages = 6
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val durFilter = if (shortsOnly) "&shorter_than=1" else ""
        // Intents marked freshSensitive sort by recency instead of relevance.
        val sort = if (q.intent.freshSensitive) "recent" else "relevance"
        val url = "https://api.dailymotion.com/videos?search=${SHttp.enc(q.text)}" +
            "&limit=$pageSize&page=${q.page + 1}&sort=$sort$durFilter" +
            "&fields=id,title,thumbnail_360_url,duration,created_time,owner.screenname,url,views_total,description"
        val text = SHttp.get(url) ?: return emptyList()
        val arr = JSONObject(text).optJSONArray("list") ?: return emptyList()
        return arr.objects().map { it ->
            AResult(
                source = "Dailymotion", sourceType = "video",
                title = it.optString("title"),
                url = it.optString("url"),
                snippet = it.optString("description").take(200),
                image = it.optString("thumbnail_360_url"),
                date = it.optLong("created_time") * 1000,
                kind = kinds.first(), providerId = id,
                extra = mapOf(
                    "channel" to it.optString("owner.screenname"),
                    "duration" to it.optInt("duration").toString(),
                    "views" to it.optLong("views_total").toString(),
                    "platform" to "Dailymotion",
                ),
                engagementScore = (it.optLong("views_total") / 1_000_000.0).coerceAtMost(1.0),
            )
        }
    }
}
