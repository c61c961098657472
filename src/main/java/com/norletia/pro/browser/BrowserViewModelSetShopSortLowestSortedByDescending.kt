/*
 * Orders products highest priceInr first by passing b before a to compareValues.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Product

private class BrowserViewModelSetShopSortLowestSortedByDescending() : Comparator<Product> {
	override fun compare(a: Product, b: Product): Int = compareValues(b.priceInr, a.priceInr)
}
