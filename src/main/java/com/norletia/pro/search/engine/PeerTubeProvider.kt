/*
 * Searches SepiaSearch for PeerTube videos, and the shortsOnly flag switches id, name, group and
 * result kind together. When the flag is set, the request also carries a durationMax=60 filter.
 * search builds an offset-based URL from the page index, fetches it, and maps each item of the
 * data array to an AResult. It returns an empty list when no body comes back.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** PeerTube video search via the SepiaSearch aggregator. */
class PeerTubeProvider(private val shortsOnly: Boolean = false) : SearchProvider {
    override val id = if (shortsOnly) "peertube_shorts" else "peertube"
    override val name = if (shortsOnly) "PeerTube (short videos)" else "PeerTube (SepiaSearch)"
    override val group = if (shortsOnly) "shorts" else "videos"
    override val kinds = setOf(if (shortsOnly) ResultKind.SHORT else ResultKind.VIDEO)
    override val pageSize = 50
    override val maxPages = 4

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val maxDuration = if (shortsOnly) "&durationMax=60" else ""
        // The API takes an item offset rather than a page number, so page 2 with pageSize 50 gives
        // start=100.
        val url = "https://sepiasearch.org/api/v1/search/videos?search=${SHttp.enc(q.text)}&count=$pageSize&start=${q.page * pageSize}$maxDuration"
        val body = SHttp.get(url) ?: return emptyList()
        return (JSONObject(body).optJSONArray("data") ?: JSONArray()).objects().map { o ->
            val channel = o.optJSONObject("channel")
            // The host comes from account. Without an account, source ends in a bare
            // "PeerTube · ".
            val account = o.optJSONObject("account")
            // kind is SHORT or VIDEO according to the flag. The snippet is cut to 200 characters,
            // and a blank thumbnail becomes null. The channel name falls back to an empty string
            // when the channel object is missing.
            AResult(
                providerId = id,
                source = "PeerTube · ${account?.optString("host").orEmpty()}",
                sourceType = "video",
                kind = kinds.first(),
                title = o.optString("name"),
                url = o.optString("url"),
                snippet = o.optString("description").take(200),
                image = o.optString("thumbnailUrl").takeIf { it.isNotBlank() },
                date = parseIsoDate(o.optString("publishedAt")),
                extra = mapOf("channel" to (channel?.optString("displayName") ?: ""),
                    "duration" to o.optInt("duration").toString(),
                    "platform" to "PeerTube")
            )
        }
    }
}
