/*
 * Orders found candidates by area, largest first, by swapping the arguments to compareValues.
 */
package com.norletia.pro.downloads

import kotlin.comparisons.compareValues

private class CandidateAreaDescending : Comparator<DownloadAnyway.Found> {
    override fun compare(o1: DownloadAnyway.Found, o2: DownloadAnyway.Found): Int =
        compareValues(o2.area, o1.area)
}
