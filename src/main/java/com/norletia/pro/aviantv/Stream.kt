/*
 * Holds a stream URL with optional request headers, quality and labels, from which two flags are
 * derived.
 */
package com.norletia.pro.aviantv

data class Stream(
    val url: String,
    val referrer: String?    = null,
    val userAgent: String?   = null,
    val quality: String?     = null,
    val labels: List<String> = emptyList() // e.g. ["Geo-blocked", "Not 24/7"]
) {
    /**
     * A label must match whole, ignoring case: "geo-blocked" sets this flag, but "Geo-blocked
     * (US)" does not.
     */
    val geo: Boolean get()       = labels.any { it.equals("Geo-blocked", true) }
    val notAlways: Boolean get() = labels.any { it.equals("Not 24/7",   true) }
}
