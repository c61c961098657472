package com.norletia.pro.search.engine

/**
 * YouTube Data API v3 provider for videos or, with [shorts], Shorts.
 * Requires a user-supplied API key; searching currently returns no results.
 */
class YouTubeDataProvider(private val shorts: Boolean = false) : SearchProvider {
    override val id = "youtube"
    /**
     * Both variants share the id "youtube"; only name, group and kind tell them apart.
     */
    override val name = if (shorts) "YouTube Shorts (Data API)" else "YouTube (Data API)"
    override val group = if (shorts) "shorts" else "videos"
    override val kinds = setOf(if (shorts) ResultKind.SHORT else ResultKind.VIDEO)
    override val pageSize = 50
    override val maxPages = 1
    /**
     * One key field, so ProviderKeys holds a single API key.
     */
    override val keyFields = listOf("API key")
    override val keyHelp = "YouTube Data API v3 key from console.cloud.google.com (quota 10,000 units/day)."

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        return emptyList()
    }
}
