/*
 * Confirm callback for removing one download entry: it closes the prompt, then either just toasts
 * or removes the system download and bumps tick.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.media.MediaDownloadHelper

private class RemoveDownloadAction(
    private val d: MediaDownloadHelper.DmEntry,
    private val vm: BrowserViewModel,
    private val confirmDm: MutableState<MediaDownloadHelper.DmEntry?>,
    private val ctx: Context,
    private val tick: MutableIntState
) : () -> Unit {
    override fun invoke() {
        confirmDm.value = null
        // Negative ids only get a toast, and nothing is passed to MediaDownloadHelper.
        if (d.id < 0) vm.toast("Removed from list") else {
            // runCatching swallows any failure from remove, and tick is bumped either way.
            runCatching { MediaDownloadHelper.remove(ctx, d.id) }
            tick.intValue++
        }
    }
}
