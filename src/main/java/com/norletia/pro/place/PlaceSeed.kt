package com.norletia.pro.place

// A named place with its coordinates, district, state and country code.
data class PlaceSeed(
    val name: String,
    val lat: Double,
    val lon: Double,
    val district: String,
    val state: String,
    val cc: String
)
