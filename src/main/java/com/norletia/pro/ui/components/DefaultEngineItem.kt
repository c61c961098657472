/*
 * Renders the row for one parent engine, marked selected only when its id equals selectedId;
 * tapping it reports that id and then dismisses.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norletia.pro.data.model.SearchEngine

internal class DefaultEngineItem(
    private val selectedId: String,
    private val parent: SearchEngine,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        EngineRow(
            parent,
            selectedId == parent.id,
            remember(onSelect, parent, onDismiss) { SelectAndDismiss(onSelect, parent, onDismiss) },
            "Default / worldwide",
        )
    }
}
