/*
 * Holds one language's code, names and list of countries as an immutable value.
 */
package com.norletia.pro.data.model

data class WorldLanguage(
    val code: String,
    val name: String,
    val nativeName: String,
    val countries: List<String>
)
