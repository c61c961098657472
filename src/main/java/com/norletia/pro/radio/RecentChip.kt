/*
 * Shows the recent chip, selected while recentOnly is on; a tap runs a remembered RecentToggle,
 * which also switches favourites off.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RecentChip(
    private val filter: MutableState<Radio.Filter>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val recentOnly = filter.value.recentOnly
        Chip("🕘 Recent", recentOnly, remember { RecentToggle(filter) })
    }
}
