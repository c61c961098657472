/*
 * Orders download prompt options by heightPx, largest first, so 1080 sorts before 720; passing b
 * before a reverses the usual order.
 */
package com.norletia.pro.browser

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Ranks the video's formats by resolution, highest first. */
private class OptionHeightComparator : Comparator<com.norletia.pro.downloads.DownloadPrompt.Option> {
    override fun compare(a: com.norletia.pro.downloads.DownloadPrompt.Option, b: com.norletia.pro.downloads.DownloadPrompt.Option): Int = compareValues(b.heightPx, a.heightPx)
}
