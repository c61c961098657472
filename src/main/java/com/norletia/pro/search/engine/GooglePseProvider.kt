package com.norletia.pro.search.engine

/**
 * GOOGLE — Programmable Search Engine entry. It declares an API key and a
 * search-engine id as key fields; search returns no results.
 */
class GooglePseProvider(private val images: Boolean = false) : SearchProvider {
    override val id = "google_pse"
    override val name = if (images) "Google Programmable Search (images)" else "Google Programmable Search"
    override val group = if (images) "images" else "web"
    override val kinds = setOf(if (images) ResultKind.IMAGE else ResultKind.WEB)
    override val pageSize = 10; override val maxPages = 10
    override val keyFields = listOf("API key", "Search engine ID (cx)")
    override val keyHelp = "Create a key at developers.google.com/custom-search (100 free queries/day)."

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> = emptyList()
}
