/*
 * Orders products by rating, highest first, by comparing b before a.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Product

private class BrowserViewModelSortShopProductsByRatingDesc() : Comparator<Product> {
	override fun compare(a: Product, b: Product): Int = compareValues(b.rating, a.rating)
}
