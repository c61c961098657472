/*
 * Orders results by the price model.priceOf gives each, leaving direction and null handling to the
 * supplied comparator.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.engine.AResult

internal class BrowserViewModelSortShopResultsCompareBy(val comparator: Comparator<Double?>, val model: BrowserViewModel) : Comparator<AResult> {
	override fun compare(a: AResult, b: AResult): Int = comparator.compare(model.priceOf(a), model.priceOf(b))
}
