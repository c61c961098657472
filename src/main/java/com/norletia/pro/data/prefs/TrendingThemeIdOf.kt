/*
 * Returns the stored trending theme id, falling back to "default" when absent.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.Preferences

internal fun trendingThemeIdOf(preferences: Preferences): String = preferences[AppPreferences.Keys.trendingThemeId] ?: "default"
