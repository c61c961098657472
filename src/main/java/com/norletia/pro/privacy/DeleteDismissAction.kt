/*
 * Dismisses the alert, then runs its optional delete callback.
 */
package com.norletia.pro.privacy

internal class DeleteDismissAction(private val al: HarmGuard.Alert) : () -> Unit {
    override fun invoke() {
        HarmGuard.dismiss()
        // Anything thrown by the callback is caught and ignored.
        try { al.onDelete?.invoke() } catch (_: Throwable) {}
    }
}
