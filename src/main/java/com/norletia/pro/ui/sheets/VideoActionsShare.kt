/*
 * Hands the media URL and title to MediaActions.share and does not close the video-actions sheet.
 */
package com.norletia.pro.ui.sheets

import android.content.Context
import com.norletia.pro.media.MediaActions

/** Share onClick. Captured: ctx, mediaUrl, title. */
private class VideoActionsShare(
    private val ctx: Context, private val mediaUrl: String, private val title: String,
) : () -> Unit {
    override fun invoke() { MediaActions.share(ctx, mediaUrl, title) }
}
