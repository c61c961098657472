/*
 * Closes the location prompt like DismissLocationSetupAction, persisting loc_asked and ending the
 * location gate, then also sets setup to true.
 */
package com.norletia.pro.nextgen

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.norletia.pro.privacy.PermissionGate

private class FinishLocationSetupAction(
    private val permPrefs: SharedPreferences,
    private val askLocation: MutableState<Boolean>,
    private val setup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        askLocation.value = false
        permPrefs.edit().putBoolean("loc_asked", true).apply()
        PermissionGate.end("location")
        // This is the only step that differs from the dismiss path.
        setup.value = true
    }
}
