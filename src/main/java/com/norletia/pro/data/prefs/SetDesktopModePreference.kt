/*
 * Writes the flag under AppPreferences.Keys.desktopMode, overwriting any earlier value in these
 * preferences.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun setDesktopModePreference(preferences: MutablePreferences, on: Boolean) {
    preferences[AppPreferences.Keys.desktopMode] = on
}
