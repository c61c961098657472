/*
 * Returns the stored theme shuffle queue, or an empty string if never written.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.Preferences

internal fun themeShuffleQueueOf(preferences: Preferences): String = preferences[AppPreferences.Keys.themeShuffleQueue] ?: ""
