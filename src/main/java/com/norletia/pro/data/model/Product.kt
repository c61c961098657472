/*
 * Holds a product listing and derives its discount from its two prices.
 */
package com.norletia.pro.data.model

data class Product(
    val id: String,
    val title: String,
    val store: StoreSource,
    val priceInr: Int,
    val originalPriceInr: Int,
    val rating: Float,
    val reviewCount: Int,
    val imageHint: String,
    val features: List<String>,
    val colors: List<String>,
    val productUrl: String,
) {
    /**
     * The result is truncated, so 750 of 1000 gives 25. An original price of 0 or below gives 0,
     * and a price above the original gives a negative value.
     */
    val discountPercent: Int
        get() = if (originalPriceInr <= 0) 0 else ((1 - priceInr.toDouble() / originalPriceInr) * 100).toInt()
}
