/*
 * Takes the switch's Boolean and passes it straight to the view model's setAdBlock.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setAdBlock

internal class SetAdBlockAction(private val vm: BrowserViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { vm.setAdBlock(enabled) }
}
