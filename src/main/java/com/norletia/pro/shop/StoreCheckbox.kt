/*
 * Draws a checkbox that only displays the given on state.
 */
package com.norletia.pro.shop

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable

@Composable
internal fun StoreCheckbox(on: Boolean) {
    // A null onCheckedChange makes the checkbox ignore taps itself.
    Checkbox(on, onCheckedChange = null)
}
