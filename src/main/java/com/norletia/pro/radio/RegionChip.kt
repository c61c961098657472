/*
 * Shows the region chip: its label is the chosen region, or "Region" when unset, and it is
 * selected only while a region is set; clicks go to a remembered RegionClick.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RegionChip(
    private val filter: MutableState<Radio.Filter>,
    private val pick: MutableState<Pick>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val region = filter.value.region ?: "Region"
        val selected = filter.value.region != null
        Chip(region, selected, remember { RegionClick(filter, pick) })
    }
}
