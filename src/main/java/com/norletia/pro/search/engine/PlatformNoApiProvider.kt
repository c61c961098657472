package com.norletia.pro.search.engine

/**
 * Placeholder for platforms without a public search API.
 * It reports itself as unavailable and always returns no results.
 */
class PlatformNoApiProvider(override val id: String, override val name: String,
                            override val group: String = "shorts") : SearchProvider {
    override val kinds = setOf(ResultKind.SHORT)
    /**
     * The zero sizes match a search that always returns an empty list.
     */
    override val pageSize = 0
    override val maxPages = 0
    override val unavailableReason = "No public search API — requires platform partner access"
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> = emptyList()
}
