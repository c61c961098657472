/*
 * Launches the system folder picker with no starting location, setting folderOnly first and
 * reporting by toast if the launch throws.
 */
package com.norletia.pro.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel

internal class OpenTreePickerAction(
    private val treePick: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val vm: BrowserViewModel,
    private val folderOnly: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        folderOnly.value = true
        try {
            treePick.launch(null)
        } catch (e: Throwable) {
            // If launch throws, the flag set above is rolled back before the toast.
            folderOnly.value = false
            vm.toast("Folder picker not available")
        }
    }
}
