/*
 * Shows the state chip: its label is the chosen state, or "State" when unset, and it is selected
 * only while a state is set; clicks go to a remembered StateClick.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StateChip(
    private val filter: MutableState<Radio.Filter>,
    private val pick: MutableState<Pick>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val state = filter.value.state ?: "State"
        val selected = filter.value.state != null
        Chip(state, selected, remember { StateClick(filter, pick) })
    }
}
