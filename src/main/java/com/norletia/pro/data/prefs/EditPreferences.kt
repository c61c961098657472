/*
 * Runs the suspending block exactly once on the given mutable preferences, adding nothing around
 * the call.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun editPreferences(
    preferences: MutablePreferences,
    block: suspend (MutablePreferences) -> Unit
) {
    block(preferences)
}
