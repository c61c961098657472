/*
 * Handles the menu action that opens the system downloads screen through MediaDownloadHelper,
 * first setting the shared overflow flag to false so the menu closes.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.norletia.pro.media.MediaDownloadHelper

internal fun openSystemDownloadsAction(ctx: Context, overflowState: MutableState<Boolean>) {
    var overflow by overflowState
    overflow = false
    MediaDownloadHelper.openSystemDownloads(ctx)
}
