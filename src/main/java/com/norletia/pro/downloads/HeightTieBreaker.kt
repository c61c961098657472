package com.norletia.pro.downloads

import kotlin.comparisons.compareValues

/** Height-descending tie-breaker applied after a base comparator when it reports equal. */
private class HeightTieBreaker(private val baseComparator: Comparator<DownloadPrompt.Option>) :
    Comparator<DownloadPrompt.Option> {
    override fun compare(o1: DownloadPrompt.Option, o2: DownloadPrompt.Option): Int {
        val base = baseComparator.compare(o1, o2)
        if (base != 0) return base
        // Taller first: comparing o2 against o1 makes 1080 sort ahead of 720 when the base ties.
        return compareValues(o2.heightPx, o1.heightPx)
    }
}
