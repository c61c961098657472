/*
 * Reacts to the active download count. The first time a positive count arrives while notifications
 * are not granted, it records that it asked, shows a status hint and launches the permission
 * request.
 */
package com.norletia.pro.ui.navigation

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class NotifPermissionCollector(
    prefs: SharedPreferences,
    context: Context,
    vm: BrowserViewModel,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
) : FlowCollector<Int> {
    private val prefs = prefs
    private val context = context
    private val vm = vm
    private val notifPermission = notifPermission

    // Asks once for the notification permission as soon as a download is active.
    override suspend fun emit(value: Int) {
        // All three conditions must hold, so a count of 0 or a stored notif_asked flag skips the
        // prompt.
        if (value > 0 && !prefs.getBoolean("notif_asked", false) &&
            ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is written before launching, so a failed or denied launch still stops later
            // prompts.
            prefs.edit().putBoolean("notif_asked", true).apply()
            vm.softStatus("Allow notifications to see download progress (downloads continue either way)")
            try {
                notifPermission.launch("android.permission.POST_NOTIFICATIONS")
            } catch (e: Throwable) {
            }
        }
    }
}
