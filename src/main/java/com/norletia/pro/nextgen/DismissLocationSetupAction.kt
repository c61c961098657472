/*
 * Closes the location prompt by hiding it through askLocation, recording loc_asked, and ending the
 * location gate in PermissionGate.
 */
package com.norletia.pro.nextgen

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.norletia.pro.privacy.PermissionGate

private class DismissLocationSetupAction(
    private val permPrefs: SharedPreferences,
    private val askLocation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        askLocation.value = false
        // Saved with apply(), so the write is asynchronous but the flag persists across launches.
        permPrefs.edit().putBoolean("loc_asked", true).apply()
        PermissionGate.end("location")
    }
}
