/*
 * Supplies one shared row-scoped lambda that draws a semibold Frost ink label; it keeps the
 * default font size, unlike the 13 sp labels.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.norletia.pro.ui.theme.Frost

/**
 * The lambda is built once, on first access.
 */
internal object ShowOriginalLabel {
    /* OutlinedButton content */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            "Show original (restore)",
            color = Frost.popInk,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
