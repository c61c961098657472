package com.norletia.pro.ui.components

import android.net.Uri

// Smooth-load string helpers: bare host names without "www." / "m." prefixes.
internal object SkeletonText {
    fun host(url: String?): String =
        runCatching { Uri.parse(url ?: "").host.orEmpty() }
            .getOrDefault("")
            .removePrefix("www.").removePrefix("m.")

    fun hostPure(url: String?): String =
        (url ?: "").substringAfter("://", "")
            .substringBefore('/').substringBefore('?').substringBefore(':')
            .removePrefix("www.").removePrefix("m.")
}
