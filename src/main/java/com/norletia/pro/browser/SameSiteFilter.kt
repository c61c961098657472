package com.norletia.pro.browser

/** True for URLs on the same site as [cur]. */
internal fun sameSite(cur: String): (String) -> Boolean = { NavPolicy.siteOf(it) == NavPolicy.siteOf(cur) }
