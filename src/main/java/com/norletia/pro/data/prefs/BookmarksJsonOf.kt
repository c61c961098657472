/*
 * Reads the stored bookmarks JSON, returning an empty JSON array when unset.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.Preferences

internal fun bookmarksJsonOf(preferences: Preferences): String = preferences[AppPreferences.Keys.bookmarksJson] ?: "[]"
