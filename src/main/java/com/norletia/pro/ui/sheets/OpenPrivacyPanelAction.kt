/*
 * Calls openAdBlockSheet(false) on the view model, then asks NextGen to open its PRIVACY panel.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.browser.openAdBlockSheet

internal class OpenPrivacyPanelAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.openAdBlockSheet(false); NextGen.open(NextGen.Panel.PRIVACY) }
}
