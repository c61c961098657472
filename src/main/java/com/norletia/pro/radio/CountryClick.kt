/*
 * Acts on a country chip tap: with a country set, it clears the country (and its state), otherwise
 * it sets pick to COUNTRY.
 */
package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class CountryClick(
    private val filter: MutableState<Radio.Filter>,
    private val pick: MutableState<Pick>,
) : () -> Unit {
    override fun invoke() {
        if (filter.value.countryCode != null) {
            // Clearing the country also clears the state within it.
            filter.value = filter.value.copy(countryCode = null, state = null)
        } else {
            pick.value = Pick.COUNTRY
        }
    }
}
