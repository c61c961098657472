/*
 * Callback that passes true to vm.answerExtAsk, the confirming answer.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

/** Extension-ask confirm (lambda-hoist). */
class AllowExtAskAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.answerExtAsk(true)
}
