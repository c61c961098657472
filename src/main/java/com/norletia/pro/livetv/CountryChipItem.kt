/*
 * Country chip inside a lazy list: it shows the chosen country, and a tap either clears that
 * country or opens the country picker.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CountryChipItem(
    private val filter: MutableState<LiveTv.Filter>,
    private val idx: LiveTv.Index?,
    private val pick: MutableState<Pick?>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        val c0 = filter.value.country
        // Unknown country codes are shown as the raw code
        val lab = c0?.let { idx?.countryName?.get(it)?.let { m -> "${m.flag} ${m.name}" } ?: it } ?: "Country"
        // The click handler rereads filter.value rather than using c0, so it acts on the state at
        // the moment of the tap.
        Chip(lab, c0 != null, { if (filter.value.country != null) filter.value = filter.value.copy(country = null) else pick.value = Pick.COUNTRY })
    }
}
