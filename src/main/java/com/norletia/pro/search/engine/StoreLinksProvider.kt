package com.norletia.pro.search.engine

import java.io.UnsupportedEncodingException

/**
 * Store links — turns a query into "search this product/phrase on stores"
 * with country-aware stores from [ShopStores]. First page only, with
 * `filters` used to restrict which of the returned stores show.
 */
class StoreLinksProvider : SearchProvider {

    override val id = "store_links"
    override val name = "Store search links"
    override val group = "shopping"
    override val kinds = setOf(ResultKind.STORE_LINK)
    override val pageSize = 40
    override val maxPages = 1

    @Throws(UnsupportedEncodingException::class)
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The links are the same on every page, so only page 0 returns them and later pages add no
        // duplicates.
        if (q.page > 0) return emptyList()
        // Filters hold store ids, and an empty set keeps every store. Output keeps forCountry's
        // order: local and global stores, most popular first.
        return ShopStores.forCountry(q.country)
            .filter { q.filters.isEmpty() || q.filters.contains(it.id) }
            .map { store ->
                AResult(
                    source = store.name,
                    sourceType = "store search",
                    title = "Search “${q.text}” on ${store.name}",
                    url = store.searchUrl(q.text),
                    snippet = "Opens ${store.name}'s own search results. Prices and " +
                        "availability are shown on the store site.",
                    kind = ResultKind.STORE_LINK,
                    country = store.country,
                    extra = mapOf("store" to store.id),
                    providerId = id)
            }
    }
}
