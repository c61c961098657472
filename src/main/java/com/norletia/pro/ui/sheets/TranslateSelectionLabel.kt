/*
 * Supplies one shared row-scoped lambda that draws a 13 sp Frost ink label, styled like
 * ChangeLanguageLabel and SearchLanguageLabel.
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
internal object TranslateSelectionLabel {
    /* OutlinedButton content */
    val content: @Composable RowScope.() -> Unit = {
        Text("Translate selection", color = Frost.popInk, fontSize = 13.sp)
    }
}
