/*
 * Builds the filter menu with one item per fixed label, where each click stores that label in
 * filter and closes the menu.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FilterMenuContent(
    private val filter: MutableState<String>,
    private val filterOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // These strings are stored as-is in filter, so FilterButtonContent shows them verbatim.
        for (label in listOf("All", "Active", "Done", "Video", "Failed")) {
            DropdownMenuItem(
                text = { FilterItemLabel(label)() },
                onClick = remember(label) { SelectFilterAction(label, filter, filterOpen) },
            )
        }
    }
}
