/*
 * Orders results by their "rating" extra, highest first; a missing or non-numeric rating counts as
 * -1.0, below any non-negative rating.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.engine.AResult

internal class BrowserViewModelSortShopResultsByRatingDesc() : Comparator<AResult> {
	override fun compare(a: AResult, b: AResult): Int = compareValues(b.extra["rating"]?.toDoubleOrNull() ?: -1.0, a.extra["rating"]?.toDoubleOrNull() ?: -1.0)
}
