/*
 * Returns the stored search engine id, or "google" when the key is absent.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.Preferences

internal fun searchEngineOf(preferences: Preferences): String = preferences[AppPreferences.Keys.searchEngine] ?: "google"
