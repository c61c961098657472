/*
 * Writes the flag under AppPreferences.Keys.safeMode, overwriting any earlier value in these
 * preferences.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setSafeModePreference(preferences: MutablePreferences, on: Boolean) {
    preferences[AppPreferences.Keys.safeMode] = on
}
