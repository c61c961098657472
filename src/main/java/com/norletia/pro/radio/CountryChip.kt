/*
 * Shows the country chip; its label and selected flag both come from the filter's country code.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CountryChip(
    private val filter: MutableState<Radio.Filter>,
    private val pick: MutableState<Pick>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val countryCode = filter.value.countryCode ?: "Country"
        val selected = filter.value.countryCode != null
        // remember keeps one handler across recompositions, and that handler reads the current
        // filter on each click.
        Chip(countryCode, selected, remember { CountryClick(filter, pick) })
    }
}
