/*
 * Stores the JSON text under AppPreferences.Keys.blockCssJson as given, without parsing or
 * checking it.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setBlockCssJsonPreference(preferences: MutablePreferences, json: String) {
    preferences[AppPreferences.Keys.blockCssJson] = json
}
