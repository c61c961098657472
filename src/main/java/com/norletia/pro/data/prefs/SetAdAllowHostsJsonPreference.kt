/*
 * Stores the JSON text under AppPreferences.Keys.adAllowHosts as given, without parsing or
 * checking it.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setAdAllowHostsJsonPreference(
    preferences: MutablePreferences,
    json: String
) {
    preferences[AppPreferences.Keys.adAllowHosts] = json
}
