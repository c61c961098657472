/*
 * Returns the index of the last visible list item, or 0 when nothing is visible.
 */
package com.norletia.pro.home

import androidx.compose.foundation.lazy.LazyListState

internal class LastVisibleIndex(
    private val listState: LazyListState,
) : () -> Int {
    override fun invoke(): Int = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
}
