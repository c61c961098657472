/*
 * Callback passing false to vm.answerCrashRecovery, the start-fresh counterpart of
 * AllowCrashRecoveryAction.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

/** Crash start-fresh (lambda-hoist). */
class DenyCrashRecoveryAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.answerCrashRecovery(false)
}
