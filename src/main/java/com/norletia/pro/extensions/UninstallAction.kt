/*
 * Uninstalls a plugin by its manifest id on the calling thread, then shows a toast with the
 * manifest name. If uninstall throws, the toast is skipped.
 */
package com.norletia.pro.extensions

import android.content.Context

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.mirror.NxtManifest
import com.norletia.pro.mirror.NxtPackageStore

internal class UninstallAction(
    private val context: Context,
    private val manifest: NxtManifest,
    private val model: BrowserViewModel
) : () -> Unit {
    override fun invoke() {
        val context = this@UninstallAction.context
        val manifest = this@UninstallAction.manifest
        val model = this@UninstallAction.model
        NxtPackageStore.uninstall(context, manifest.id)
        model.toast("Removed ${manifest.name}")
    }
}
