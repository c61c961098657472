/*
 * Supplies one shared row-scoped lambda that draws a 13 sp Frost ink label, matching the other
 * small sheet labels.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.Frost

/**
 * The lambda is built once, on first access.
 */
internal object TranslatorSettingsLabel {
    /* OutlinedButton content */
    val content: @Composable RowScope.() -> Unit = {
        Text("Translator & settings", color = Frost.popInk, fontSize = 13.sp)
    }
}
