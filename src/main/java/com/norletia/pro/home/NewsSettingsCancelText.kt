/*
 * Builds a composable with a RowScope receiver that draws the word "Cancel" in the given ink
 * color.
 */
package com.norletia.pro.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal fun newsSettingsCancelText(ink: Color): @Composable RowScope.() -> Unit = {
    Text("Cancel", color = ink)
}
