/*
 * Stores the JSON text under AppPreferences.Keys.historyJson as given, without parsing or checking
 * it.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setHistoryJsonPreference(
    preferences: MutablePreferences,
    json: String
) {
    preferences[AppPreferences.Keys.historyJson] = json
}
