/*
 * Wraps vm.answerCrashRecovery(true) as a reusable no-argument callback for the restore choice.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

/** Crash restore (lambda-hoist). */
class AllowCrashRecoveryAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.answerCrashRecovery(true)
}
