/*
 * Stores the code under AppPreferences.Keys.language as given, without checking its format.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setLanguagePreference(preferences: MutablePreferences, code: String) {
    preferences[AppPreferences.Keys.language] = code
}
