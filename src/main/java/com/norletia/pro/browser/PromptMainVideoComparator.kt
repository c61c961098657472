/*
 * Sorts options whose url equals u first, since false orders before true here.
 */
package com.norletia.pro.browser

import com.norletia.pro.downloads.DownloadPrompt

internal class PromptMainVideoComparator(private val u: String) : Comparator<DownloadPrompt.Option> {
    override fun compare(a: DownloadPrompt.Option, b: DownloadPrompt.Option): Int = compareValues(b.url == u, a.url == u)
}
