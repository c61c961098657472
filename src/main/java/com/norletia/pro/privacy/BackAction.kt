/*
 * Click handler that passes its alert to the package-level back function.
 */
package com.norletia.pro.privacy

internal class BackAction(private val al: HarmGuard.Alert) : () -> Unit {
    override fun invoke() = back(al)
}
