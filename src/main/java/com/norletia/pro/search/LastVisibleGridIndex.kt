/*
 * Gives the index of the last visible grid item, or 0 when none is visible.
 */
package com.norletia.pro.search

import androidx.compose.foundation.lazy.grid.LazyGridState

class LastVisibleGridIndex(
    private val state: LazyGridState,
) : () -> Int {
    override fun invoke(): Int {
        return state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }
}
