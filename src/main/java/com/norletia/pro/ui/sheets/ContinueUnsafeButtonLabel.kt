/*
 * Supplies the bold "Continue (unsafe)" button label as RowScope content; its color literal
 * repeats the one in ContinueAnywayButtonLabel, so changing one leaves the other as is.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val ContinueUnsafeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Continue (unsafe)",
        fontWeight = FontWeight.Bold,
        color = Color(0xFFC62828),
    )
}
