/*
 * Empties the country pick, which Apply then saves as "IN" instead.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ClearCountriesAction(private val countries: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() { countries.value = emptySet() }
}
