package com.norletia.pro.ui.navigation

/**
 * Stateless callback for the notification permission prompt, shared as one object.
 */
object NotifPermissionCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) { /* The permission result is not used. */ }
}
