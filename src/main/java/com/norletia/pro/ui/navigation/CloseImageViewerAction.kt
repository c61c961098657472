/*
 * Wraps the view model's close-image-viewer call as a no-argument callback for UI handlers.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.closeImageViewer

internal class CloseImageViewerAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.closeImageViewer()
    }
}
