/*
 * Builds an edit lambda that writes topic, summary and theme id together; trendingAt gets the
 * epoch-millisecond time when the lambda runs, not when it is built.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setTrendingEdit(
    topic: String,
    summary: String,
    themeId: String,
): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.trendingTopic] = topic
    this[AppPreferences.Keys.trendingSummary] = summary
    this[AppPreferences.Keys.trendingThemeId] = themeId
    this[AppPreferences.Keys.trendingAt] = System.currentTimeMillis()
}
