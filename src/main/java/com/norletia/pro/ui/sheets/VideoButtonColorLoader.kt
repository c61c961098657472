/*
 * Wraps VideoButtonColor.load for one context; run suspends, so callers need a coroutine scope.
 */
package com.norletia.pro.ui.sheets

import android.content.Context

import com.norletia.pro.media.VideoButtonColor

/** Loads the saved video-button tint. */
internal class VideoButtonColorLoader(private val context: Context) {
    suspend fun run() = VideoButtonColor.load(context)
}
