/*
 * Immutable criteria bundle; defaults are an empty query, null selectors, favOnly false and
 * Sort.AZ.
 */
package com.norletia.pro.aviantv

data class Filter(
    val query: String = "", val country: String? = null, val language: String? = null,
    val category: String? = null, val source: String? = null, val favOnly: Boolean = false,
    val sort: Sort = Sort.AZ, val audio: String? = null
)
