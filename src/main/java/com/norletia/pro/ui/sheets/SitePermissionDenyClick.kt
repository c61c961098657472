/*
 * A click handler that answers a site permission prompt with false through the view model's
 * answerSitePermission.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.answerSitePermission

private class SitePermissionDenyClick(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.answerSitePermission(false)
    }
}
