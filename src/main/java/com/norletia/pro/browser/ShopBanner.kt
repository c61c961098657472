package com.norletia.pro.browser

/** A shop banner with its image, link target and store label. */
data class ShopBanner(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val linkUrl: String,
    val storeLabel: String,
)
