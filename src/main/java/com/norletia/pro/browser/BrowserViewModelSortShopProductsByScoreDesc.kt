/*
 * Orders products highest score first, where score is reviewCount*10 plus truncated rating*20,
 * e.g. 12 reviews at 4.3 score 120+86=206.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Product

private class BrowserViewModelSortShopProductsByScoreDesc() : Comparator<Product> {
	override fun compare(a: Product, b: Product): Int = compareValues(b.reviewCount * 10 + (b.rating * 20).toInt(), a.reviewCount * 10 + (a.rating * 20).toInt())
}
