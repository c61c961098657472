/*
 * Returns an edit lambda that overwrites the whole theme shuffle queue string.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setThemeShuffleQueueEdit(csv: String): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.themeShuffleQueue] = csv
}
