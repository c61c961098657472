/*
 * Handles acceptance of the location prompt. It hides the prompt and saves loc_asked, then either
 * starts live location at once or asks the system for coarse location.
 */
package com.norletia.pro.nextgen

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norletia.pro.privacy.PermissionGate

private class RequestLocationAction(
    private val permPrefs: SharedPreferences,
    private val ctx: Context,
    private val locLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askLocation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        askLocation.value = false
        permPrefs.edit().putBoolean("loc_asked", true).apply()
        // Permission is already held, so end the gate, pass "gps" to updateWeather, then start
        // LiveLocation.
        if (LiveLocation.hasPermission((ctx))) {
            PermissionGate.end("location")
            NextGen.updateWeather(true, "gps")
            LiveLocation.start((ctx))
        } else {
            // Without permission the gate is not ended here, and the outcome arrives through
            // locLauncher's result.
            locLauncher.launch((Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}
