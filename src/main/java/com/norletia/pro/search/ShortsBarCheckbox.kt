/*
 * Shows a Material 3 checkbox whose state is fixed when the object is built.
 */
package com.norletia.pro.search

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable

class ShortsBarCheckbox(private val checked: Boolean) {
    @Composable
    operator fun invoke() {
        // A null onCheckedChange gives no click handler, so the box only displays the state.
        Checkbox(
            checked = checked,
            onCheckedChange = null
        )
    }
}
