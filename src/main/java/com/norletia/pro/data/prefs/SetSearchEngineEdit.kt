/*
 * Returns an edit lambda that stores the given id as the search engine preference, unchecked.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSearchEngineEdit(id: String): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.searchEngine] = id
}
