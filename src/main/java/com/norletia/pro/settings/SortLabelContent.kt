/*
 * Renders the sort menu label from the shared flag, showing the current order: Newest when the
 * flag is true, Oldest otherwise.
 */
package com.norletia.pro.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun SortLabelContent(sortNewestState: MutableState<Boolean>) {
    val sortNewest by sortNewestState
    Text(if (sortNewest) "Sort: Newest" else "Sort: Oldest")
}
