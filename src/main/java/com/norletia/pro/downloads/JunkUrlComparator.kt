/*
 * Ranks download options by whether their URL matches the JUNK regex.
 */
package com.norletia.pro.downloads

import kotlin.comparisons.compareValues

/** Clean URLs (no match against [DownloadAnyway.JUNK]) sort first. */
private class JunkUrlComparator : Comparator<DownloadPrompt.Option> {
    /**
     * Junk maps to 0 and clean to 1, with the arguments swapped: a junk first URL against a clean
     * second yields compareValues(1, 0), which is positive.
     */
    override fun compare(o1: DownloadPrompt.Option, o2: DownloadPrompt.Option): Int =
        compareValues(
            if (DownloadAnyway.JUNK.containsMatchIn(o2.url)) 0 else 1,
            if (DownloadAnyway.JUNK.containsMatchIn(o1.url)) 0 else 1
        )
}
