/*
 * Zero-argument callback that sends the view model to the page URL of the captured backdrop.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.theme.ThemeBackdrops

private class BackdropNavigateAction(
    private val vm: BrowserViewModel,
    private val backdrop: ThemeBackdrops.Backdrop,
) : () -> Unit {
    override fun invoke() {
        vm.navigateTo(backdrop.pageUrl)
    }
}
