package com.norletia.pro.home

/** One trending event: the palette theme it pairs with, its headline and a one-line summary. */
data class TrendingEvent(val themeId: String, val topic: String, val summary: String)
