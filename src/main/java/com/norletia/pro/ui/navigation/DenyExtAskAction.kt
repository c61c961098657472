/*
 * Callback passing false to vm.answerExtAsk, mirroring AllowExtAskAction, which passes true.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

/** Extension-ask dismiss (lambda-hoist). */
class DenyExtAskAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.answerExtAsk(false)
}
