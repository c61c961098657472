/*
 * Wraps the imported imageCopy extension on the view model as a no-argument callable.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.imageCopy

/** Long-press image menu "Copy". */
internal class ImageCopyAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.imageCopy()
}
