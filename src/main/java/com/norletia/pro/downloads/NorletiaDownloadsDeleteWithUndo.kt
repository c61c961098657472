package com.norletia.pro.downloads

import android.content.Context
import kotlinx.coroutines.delay

/** Waits out the undo window, then commits the pending delete. */
internal suspend fun commitDeleteAfter(undoMs: Long, ctx: Context) {
    // If this coroutine is cancelled during the delay, commitDelete never runs.
    delay(undoMs)
    NorletiaDownloads.commitDelete(ctx)
}
