package com.norletia.pro.shop

/**
 * A tracked product price.
 */
data class TrackedPrice(
    val id: String,
    val title: String,
    val url: String,
    val store: String,
    val price: Double? = null,
    val currency: String = "",
    /** Price before the latest check. */
    val previous: Double? = null,
    val checkedAt: Long = 0L,
    val status: String = "Not checked yet",
    val image: String? = null,
)
