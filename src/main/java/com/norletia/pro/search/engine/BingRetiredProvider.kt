package com.norletia.pro.search.engine

/** Placeholder: Microsoft retired the standalone Bing Web Search API (Aug 2025); it never returns results. **/
class BingRetiredProvider : SearchProvider {
    override val id = "bing"
    override val name = "Bing Web Search API"
    override val group = "web"
    override val kinds = setOf(ResultKind.WEB)
    /**
     * Returns an empty list for every query, so no keys are ever read.
     */
    override fun search(q: ProviderQuery, keys: ProviderKeys) = emptyList<AResult>()
    override val maxPages = 0
    override val pageSize = 0
    override val unavailableReason = "Retired by Microsoft (Aug 2025) — use Brave or Google PSE"
}
