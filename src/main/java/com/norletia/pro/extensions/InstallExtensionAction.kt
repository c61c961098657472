/*
 * Click handler that installs a catalog extension: invoke launches a coroutine in the given scope,
 * runs ExtStore.installBundled on the IO dispatcher, and reports success or failure via the view
 * model's toast.
 */
package com.norletia.pro.extensions

import android.content.Context

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.extensions.store.CatalogExt
import com.norletia.pro.extensions.store.ExtStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Installs a bundled catalog item on IO, then shows a toast with the outcome. */
class InstallExtensionAction(
    private val scope: CoroutineScope,
    private val vm: BrowserViewModel,
    private val ctx: Context,
    private val ext: CatalogExt,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching turns any thrown exception into a failed Result, so an install error
            // becomes a toast message instead of escaping the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { ExtStore.installBundled(ctx, ext) } }
            val msg = result.fold(
                onSuccess = { "Installed ${it.manifest.name}" },
                onFailure = { "Could not install: ${it.message}" },
            )
            vm.toast(msg)
        }
    }
}
