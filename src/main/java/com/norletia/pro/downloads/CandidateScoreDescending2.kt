/*
 * Orders found candidates with the higher DownloadAnyway.score first, since the second argument's
 * score is compared against the first's.
 */
package com.norletia.pro.downloads

import kotlin.comparisons.compareValues

private class CandidateScoreDescending2 : Comparator<DownloadAnyway.Found> {
    override fun compare(o1: DownloadAnyway.Found, o2: DownloadAnyway.Found): Int =
        compareValues(DownloadAnyway.score(o2), DownloadAnyway.score(o1))
}
