/*
 * Installs a bundled plugin from the app's assets by its manifest id, then shows a toast with the
 * outcome through the view model. The install runs on the IO dispatcher inside runCatching, so an
 * exception becomes a failure result rather than ending the coroutine. The toast step then runs
 * back on the scope's own dispatcher, with the installed name or the error message.
 */
package com.norletia.pro.extensions

import android.content.Context

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.mirror.NxtManifest
import com.norletia.pro.mirror.NxtPackageStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InstallPlugin(
    private val scope: CoroutineScope,
    private val model: BrowserViewModel,
    private val context: Context,
    private val manifest: NxtManifest
) : () -> Unit {
    override fun invoke() {
        val scope = this@InstallPlugin.scope
        val model = this@InstallPlugin.model
        val context = this@InstallPlugin.context
        val manifest = this@InstallPlugin.manifest
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { NxtPackageStore.installFromAssets(context, manifest.id) }
            }
            result.fold(
                onSuccess = { model.toast("Installed ${it.name}") },
                onFailure = { model.toast("Could not install: ${it.message}") },
            )
        }
    }
}
