/*
 * Launches the given launcher for coarse location. The granted Boolean arrives in the launcher's
 * own result callback, not here.
 */
package com.norletia.pro.nextgen

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

private class RequestCoarseLocationAction(
    private val locPermission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        locPermission.launch((Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}
