/*
 * Builds a string key from the given name on each call and stores the value under it, replacing
 * any earlier value.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

private fun putStringPreference(preferences: MutablePreferences, key: String, value: String) {
    preferences[stringPreferencesKey(key)] = value
}
