/*
 * Starts an audio download for the resolved audio option and shows the message that
 * MediaActions.downloadAudio returns as a toast.
 */
package com.norletia.pro.ui.sheets

import android.content.Context
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.MediaActions

/** Download-audio onClick. Captured: audioSrc, vm, ctx, title, info. */
private class VideoDownloadAudioAction(
    private val audioSrc: DlOption?, private val vm: BrowserViewModel, private val ctx: Context,
    private val title: String, private val info: MainVideoInfo,
) : () -> Unit {
    override fun invoke() {
        val r = audioSrc
        // With no audio option the sheet stays open and only the toast explains why.
        if (r == null) vm.toast("Download unavailable for this media.")
        else {
            vm.toast(MediaActions.downloadAudio(ctx, r.source.url, title, r.source.format, r.source.mime, false, info.pageUrl))
            // The sheet closes only after the download call has returned.
            vm.openVideoActions(false)
        }
    }
}
