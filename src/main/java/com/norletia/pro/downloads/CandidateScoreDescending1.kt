/*
 * Orders found candidates by DownloadAnyway.score, highest first; swapping the arguments to
 * compareValues reverses the natural order.
 */
package com.norletia.pro.downloads

import kotlin.comparisons.compareValues

private class CandidateScoreDescending1 : Comparator<DownloadAnyway.Found> {
    override fun compare(o1: DownloadAnyway.Found, o2: DownloadAnyway.Found): Int =
        compareValues(DownloadAnyway.score(o2), DownloadAnyway.score(o1))
}
