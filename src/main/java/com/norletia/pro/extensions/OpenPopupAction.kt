/*
 * Opens an extension's popup through ExtRuntime only if the extension exists and its manifest
 * declares a popup.
 */
package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.ExtRuntime
import com.norletia.pro.extensions.store.InstalledExt

private class OpenPopupAction(private val ext: InstalledExt?) : () -> Unit {
    override fun invoke() {
        val ext = this@OpenPopupAction.ext
        if (ext != null && ext.manifest.popup != null) ExtRuntime.openPopup(ext.id)
    }
}
