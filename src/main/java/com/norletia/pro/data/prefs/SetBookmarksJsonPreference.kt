/*
 * Stores the JSON text under AppPreferences.Keys.bookmarksJson as given, without parsing or
 * checking it.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setBookmarksJsonPreference(
    preferences: MutablePreferences,
    json: String
) {
    preferences[AppPreferences.Keys.bookmarksJson] = json
}
