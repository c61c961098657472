/*
 * Click handler that hands its alert to back, the same way BackAction does.
 */
package com.norletia.pro.privacy

internal class BackSafeAction(private val al: HarmGuard.Alert) : () -> Unit {
    override fun invoke() = back(al)
}
