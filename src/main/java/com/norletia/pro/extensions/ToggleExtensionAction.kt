/*
 * Handles a switch change for a listed extension by calling the view model's toggleExtension with
 * that extension's id.
 */
package com.norletia.pro.extensions

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleExtension
import com.norletia.pro.data.model.ExtensionItem

private class ToggleExtensionAction(
    private val model: BrowserViewModel,
    private val ext: ExtensionItem
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val model = this@ToggleExtensionAction.model
        val ext = this@ToggleExtensionAction.ext
        model.toggleExtension(ext.id)
    }
}
