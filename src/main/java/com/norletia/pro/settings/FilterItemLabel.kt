/*
 * Shows one filter name as the text of a FilterMenuContent menu item.
 */
package com.norletia.pro.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FilterItemLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(label)
    }
}
