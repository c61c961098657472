/*
 * Supplies the "Continue Anyway" button label as RowScope content, drawn at 13 sp in a fixed,
 * fully opaque ARGB color literal rather than a shared color value.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal val ContinueAnywayButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Continue Anyway",
        fontSize = 13.sp,
        color = Color(0xFFC62828),
    )
}
