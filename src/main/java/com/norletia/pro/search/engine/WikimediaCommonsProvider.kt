/*
 * Queries the Wikimedia Commons MediaWiki API for image files matching the query text, and turns
 * each returned file page into an image result. A single request uses a search generator with
 * imageinfo, so each page object carries its file URL, size and upload timestamp alongside its
 * title. A missing response or a page without image info gives nothing rather than an error.
 * Results come back sorted alphabetically by title.
 */
package com.norletia.pro.search.engine

import org.json.JSONObject

/** Wikimedia Commons image search. */
class WikimediaCommonsProvider : SearchProvider {
    override val id = "commons"
    override val name = "Wikimedia Commons"
    override val group = "images"
    override val kinds = setOf(ResultKind.IMAGE)
    override val pageSize = 50
    override val maxPages = 4

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Offsets step by whole pages: page 2 with 50 per page starts at result 100.
        val offset = q.page * pageSize
        val url = "https://commons.wikimedia.org/w/api.php?action=query" +
            "&generator=search&gsrnamespace=6&gsrsearch=${SHttp.enc(q.text)}" +
            "&gsrlimit=$pageSize&gsroffset=$offset" +
            "&prop=imageinfo&iiprop=url%7Csize%7Ctimestamp&iiurlwidth=400" +
            "&format=json"
        val body = SHttp.get(url) ?: return emptyList()
        val pages = JSONObject(body).optJSONObject("query")?.optJSONObject("pages") ?: return emptyList()
        return pages.keys().asSequence().mapNotNull { key ->
            val page = pages.optJSONObject(key) ?: return@mapNotNull null
            val info = page.optJSONArray("imageinfo")?.optJSONObject(0) ?: return@mapNotNull null
            // A title like "File:Sunset.jpg" becomes "Sunset.jpg", which is used as the snippet,
            // while the displayed title also drops the extension to give "Sunset".
            val title = page.optString("title").removePrefix("File:")
            val page2 = info.optString("descriptionurl")
            AResult(
                source = name,
                sourceType = "image",
                title = title.substringBeforeLast('.'),
                url = page2,
                snippet = title,
                image = info.optString("thumburl").ifBlank { info.optString("url") },
                date = parseIsoDate(info.optString("timestamp")),
                kind = ResultKind.IMAGE,
                extra = mapOf(
                    "width" to info.optInt("width").toString(),
                    "height" to info.optInt("height").toString(),
                    "full" to info.optString("url"),
                    "dateLabel" to "Uploaded"
                ),
                providerId = id
            )
        }.toList().sortedBy { it.title }
    }
}
