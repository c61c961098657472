/*
 * Stores the JSON text under AppPreferences.Keys.extensionsJson as given, without parsing or
 * checking it.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setExtensionsJsonPreference(
    preferences: MutablePreferences,
    json: String
) {
    preferences[AppPreferences.Keys.extensionsJson] = json
}
