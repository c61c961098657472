/*
 * Orders products by title alphabetically, ignoring case by lowercasing both titles.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Product

private class BrowserViewModelSortShopProductsByTitle() : Comparator<Product> {
	override fun compare(a: Product, b: Product): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
