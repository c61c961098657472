/*
 * Acts on a region chip tap: a set region is cleared, leaving country and state alone; otherwise
 * pick becomes REGION.
 */
package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class RegionClick(
    private val filter: MutableState<Radio.Filter>,
    private val pick: MutableState<Pick>,
) : () -> Unit {
    override fun invoke() {
        if (filter.value.region != null) {
            filter.value = filter.value.copy(region = null)
        } else {
            pick.value = Pick.REGION
        }
    }
}
