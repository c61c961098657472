/*
 * Flips the sort flag between newest and oldest and closes the overflow menu; SortLabelContent
 * reads that flag to show the resulting order.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun toggleSortAction(
    sortNewestState: MutableState<Boolean>,
    overflowState: MutableState<Boolean>,
) {
    var sortNewest by sortNewestState
    var overflow by overflowState
    sortNewest = !sortNewest
    overflow = false
}
