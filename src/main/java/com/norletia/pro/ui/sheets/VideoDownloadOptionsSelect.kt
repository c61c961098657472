/*
 * Shows a download prompt that lists the tapped option first, with its label cleaned, followed by
 * every other source, and then closes the video-actions sheet.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.downloads.LabelText
import com.norletia.pro.media.MainVideoInfo

/** Download option onClick: prompts with the chosen option first, then the remaining sources. */
internal class VideoDownloadOptionsSelect(
    private val list: List<DlOption>, private val o: DlOption, private val title: String,
    private val info: MainVideoInfo, private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        val chosen = DownloadPrompt.optionsFrom(listOf(o.source)).map { it.copy(label = LabelText.clean(o.label)) }
        // Sources are dropped by URL match. For example, with URLs A, B and a second A, tapping A
        // gives A then B, and B's label comes from optionsFrom rather than LabelText.clean.
        val rest = list.map { it.source }.filter { it.url != o.source.url }
        DownloadPrompt.show(
            DownloadPrompt.Request(
                userAgent = null,
                title = title,
                pageUrl = info.pageUrl,
                referer = info.pageUrl,
                options = chosen + DownloadPrompt.optionsFrom(rest),
                blockedReason = info.downloadBlockedReason,
            ),
        )
        vm.openVideoActions(false)
    }
}
