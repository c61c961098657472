/*
 * Holds a topic, its summary and a Long refresh time as an immutable value.
 */
package com.norletia.pro.data.model

data class TrendingTheme(
    val topic: String,
    val summary: String,
    val refreshedAt: Long
)
