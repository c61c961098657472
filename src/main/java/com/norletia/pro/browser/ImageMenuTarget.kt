package com.norletia.pro.browser

/**
 * What a long-press on an image resolved to: the [imageUrl], the [pageUrl]
 * it came from, and the [tabId] it was pressed in.
 */
data class ImageMenuTarget(val imageUrl: String, val pageUrl: String, val tabId: String)
