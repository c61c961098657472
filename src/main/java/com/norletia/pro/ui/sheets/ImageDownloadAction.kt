/*
 * Adapts the view model's imageDownload extension into a no-argument callable the image menu can
 * hold.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.imageDownload

/** Long-press image menu "Download". */
internal class ImageDownloadAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.imageDownload()
}
