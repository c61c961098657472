/*
 * Opens the system folder-tree picker with no starting location. If launching throws, it closes
 * the move prompt and shows a toast.
 */
package com.norletia.pro.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel

internal class PickFolderAction(
    private val treePick: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val vm: BrowserViewModel,
    private val moveAsk: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        // The catch covers any Throwable, including the case where no app can handle the picker
        // request.
        try { treePick.launch(null) }
        catch (e: Throwable) { moveAsk.value = null; vm.toast("Folder picker not available") }
    }
}
