/*
 * Adapts the view model's imageShare extension into a no-argument callable for the image menu.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.imageShare

/** Long-press image menu "Share". */
internal class ImageShareAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.imageShare()
}
