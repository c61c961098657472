/*
 * Closes the overflow menu and launches the subtitle file picker, showing a toast instead if
 * launching fails.
 */
package com.norletia.pro.media

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norletia.pro.ui.Notices

internal class SubtitlePickerAction(
    private val subtitlePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val showMore: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        // launch can throw when no activity handles the request; every Throwable is caught here
        // and reported as a toast rather than crashing.
        try {
            subtitlePicker.launch(arrayOf("*/*"))
        } catch (e: Throwable) {
            Notices.toast(context, "No file picker available")
        }
    }
}
