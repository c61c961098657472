package com.norletia.pro.home

import androidx.compose.foundation.lazy.LazyListState

/** Index of the bottom-most visible row — drives the endless-paged news
 *  load-more sensor. */
internal class LastVisibleRowIndex(private val rowState: LazyListState) : () -> Int {
    @Suppress("unused")
    override fun invoke(): Int {
        // Returns 0 when no row is laid out, such as for an empty list.
        return rowState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }
}
