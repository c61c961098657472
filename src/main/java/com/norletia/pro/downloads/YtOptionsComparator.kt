/*
 * Sorts options by heightPx descending, so the tallest resolution comes first.
 */
package com.norletia.pro.downloads

private class YtOptionsComparator : Comparator<DownloadPrompt.Option> {
    override fun compare(o: DownloadPrompt.Option, o1: DownloadPrompt.Option) = o1.heightPx.compareTo(o.heightPx)
}
