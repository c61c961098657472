package com.norletia.pro.license

import android.net.Uri

/**
 * Play Store links. [safe] lets a link through only if it is a Play Store URL:
 * the native store URI (market://) is always allowed; a web link only when it is
 * https on the Play Store host. Returns "" otherwise.
 */
object PlayLinks {
    const val STORE = "market://details?id=com.example.app"
    const val WEB = "https://play.google.com/store/apps/details?id=com.example.app"

    fun safe(link: String): String {
        val v = link.trim()
        if (v.isEmpty()) return ""
        // The store scheme passes without any host check.
        if (v.startsWith("market://")) return v
        // A parse failure gives an empty host, so the link is rejected. The lowercasing makes the
        // host comparison case-insensitive.
        val host = runCatching { Uri.parse(v).host }.getOrNull().orEmpty().lowercase()
        return if (v.startsWith("https://") && host == "play.google.com") v else ""
    }
}
