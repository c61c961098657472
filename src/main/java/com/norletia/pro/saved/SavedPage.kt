package com.norletia.pro.saved

/**
 * One entry of the Saved Pages library: a web archive (.mht) kept in
 * `filesDir/saved_pages/`, indexed by `index.json`, plus an optional cached
 * favicon.
 */
internal data class SavedPage(
    val id: String,
    val title: String,
    val url: String,
    val fileName: String,      // archive file name (under saved_pages/)
    val faviconFile: String?,  // e.g. "<id>.png", or null
    val savedAt: Long,         // epoch millis
    val sizeBytes: Long
)
