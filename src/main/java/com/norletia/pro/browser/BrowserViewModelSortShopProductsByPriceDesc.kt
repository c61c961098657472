/*
 * Orders products highest priceInr first by swapping the compared arguments.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Product

private class BrowserViewModelSortShopProductsByPriceDesc() : Comparator<Product> {
	override fun compare(a: Product, b: Product): Int = compareValues(b.priceInr, a.priceInr)
}
