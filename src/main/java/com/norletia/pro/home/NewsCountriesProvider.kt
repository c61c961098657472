/*
 * Orders the entries from LangCodes.countries() with the matched popular codes first, in their
 * listed order, and then the rest in source order. A popular code that is not in the source is
 * dropped, not left as a gap.
 */
package com.norletia.pro.home

import com.norletia.pro.lang.LangCodes

import kotlin.Triple

/** Popular countries first, in the listed order, then all other [LangCodes.countries]. */
private val NewsCountriesProvider: () -> List<Triple<String, String, String>> = {
    val all = LangCodes.countries()
    val popular = listOf("IN", "BD", "US", "GB", "AE", "PK", "JP", "DE", "FR", "BR", "AU", "CA", "SG", "SA", "ES", "MX")
    popular.mapNotNull { code -> all.firstOrNull { it.first == code } } + all.filter { (code, _, _) -> code !in popular }
}

internal fun newsCountriesList(): List<Triple<String, String, String>> = NewsCountriesProvider()
