/*
 * Orders products by reviewCount, highest first, by comparing b's count before a's.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Product

private class BrowserViewModelSortShopProductsByReviewsDesc() : Comparator<Product> {
	override fun compare(a: Product, b: Product): Int = compareValues(b.reviewCount, a.reviewCount)
}
