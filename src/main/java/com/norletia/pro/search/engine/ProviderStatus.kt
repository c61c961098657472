package com.norletia.pro.search.engine

/** Per-provider outcome of a search. */
data class ProviderStatus(
    val id: String,
    val name: String,
    val state: String,
    val count: Int = 0,
    val message: String = "",
)
