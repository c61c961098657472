/*
 * Builds an edit lambda that writes the PIN hash and its salt together, so both keys change in the
 * same edit.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSafePinHashEdit(hash: String, salt: String): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.safePinHash] = hash
    this[AppPreferences.Keys.safePinSalt] = salt
}
