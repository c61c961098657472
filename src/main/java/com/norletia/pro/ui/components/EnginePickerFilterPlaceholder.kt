/*
 * Composable placeholder text for the picker's filter field.
 */
package com.norletia.pro.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EnginePickerFilterPlaceholder(
    private val submenuParentId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here makes the hint recompose, showing regions whenever a submenu
        // parent id is set.
        Text(if (submenuParentId.value == null) "Filter sources…" else "Filter regions…")
    }
}
