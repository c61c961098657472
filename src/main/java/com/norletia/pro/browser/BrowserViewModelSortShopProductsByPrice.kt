/*
 * Orders products by priceInr, lowest first, in ascending natural order.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Product

private class BrowserViewModelSortShopProductsByPrice() : Comparator<Product> {
	override fun compare(a: Product, b: Product): Int = compareValues(a.priceInr, b.priceInr)
}
