/*
 * Stores the JSON text under AppPreferences.Keys.memosJson as given, without parsing or checking
 * it.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setMemosJsonPreference(
    preferences: MutablePreferences,
    json: String
) {
    preferences[AppPreferences.Keys.memosJson] = json
}
