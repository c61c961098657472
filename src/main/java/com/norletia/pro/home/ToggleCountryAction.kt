/*
 * Stores flip of the current country set and this code, and an empty result becomes "IN" on Apply.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ToggleCountryAction(
    private val code: String,
    private val countries: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() { countries.value = flip(countries.value, code) }
}
