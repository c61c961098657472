/*
 * Supplies the body of one text-size option as a single Text whose colour depends only on the
 * selected flag given at construction.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Label-text content lambda; white when selected. */
private class TextSizeLabelText(private val label: String, private val selected: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(label, color = if (selected) Color.White else Ink)
    }
}
