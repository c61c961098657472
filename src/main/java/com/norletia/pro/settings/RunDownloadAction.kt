/*
 * Binds one menu entry's action to its row context; on click it clears the menu flag, then
 * delegates to runAction with that context.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem

/** Runs a clicked download [action] and closes the menu. */
private class RunDownloadAction(
    private val action: NorletiaDownloads.Action,
    private val menu: MutableState<Boolean>,
    private val bt: Boolean,
    private val btHash: String,
    private val context: Context,
    private val onToast: (String) -> Unit,
    private val item: DlItem,
    private val downloads: NorletiaDownloads,
    private val rename: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        // The argument order differs from the constructor's, and action is passed last.
        runAction(bt, btHash, context, onToast, item, downloads, rename, action)
    }
}
