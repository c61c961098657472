/*
 * Dismisses the alert, then runs its optional proceed callback, ignoring any error it throws.
 */
package com.norletia.pro.privacy

internal class AgreeDismissProceed(private val al: HarmGuard.Alert) : () -> Unit {
    override fun invoke() { HarmGuard.dismiss(); try { al.onProceed?.invoke() } catch (_: Throwable) {}

}
}
