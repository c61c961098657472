/*
 * Forwards each script string unchanged to the view model's runPageJs extension, as a one-argument
 * callback.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.runPageJs

/** Run page JS (lambda-hoist). */
class RunPageJsAction(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(js: String) = vm.runPageJs(js)
}
