package com.norletia.pro.search.engine

/** Query object passed to providers. */
data class ProviderQuery(
    val text: String,
    val page: Int,
    val lang: String,
    val country: String,
    val intent: QueryIntent,
    val filters: Set<String> = emptySet()
)
