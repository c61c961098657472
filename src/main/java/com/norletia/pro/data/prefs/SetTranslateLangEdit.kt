/*
 * Returns an edit lambda that stores the given code as the translate language preference.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setTranslateLangEdit(code: String): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.translateLang] = code
}
