/*
 * Copies the media URL through MediaActions.copy and then shows a confirmation toast, leaving the
 * video-actions sheet open.
 */
package com.norletia.pro.ui.sheets

import android.content.Context
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.media.MediaActions

/** Copy-URL onClick. Captured: ctx, mediaUrl, vm. */
private class VideoActionsCopyUrl(
    private val ctx: Context, private val mediaUrl: String, private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() { MediaActions.copy(ctx, mediaUrl); vm.toast("Media URL copied") }
}
