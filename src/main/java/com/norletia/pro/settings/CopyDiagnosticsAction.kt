/*
 * Closes the menu, copies the current diagnostics string to the system clipboard as plain text,
 * then confirms through onToast.
 */
package com.norletia.pro.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

/** Copies the current diagnostics dump to the clipboard and confirms. */
private class CopyDiagnosticsAction(
    private val context: Context,
    private val onToast: (String) -> Unit,
    private val menu: MutableState<Boolean>,
    private val diag: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads diag.value once, at click time; the clip label is only a description, not the
        // pasted text.
        cm.setPrimaryClip(ClipData.newPlainText("torrent", diag.value))
        onToast("Diagnostics copied")
    }
}
