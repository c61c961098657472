/*
 * Supplies one shared row-scoped lambda that draws a 13 sp Frost ink label, styled like
 * ChangeLanguageLabel.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.Frost

/**
 * The object is initialised on first access, then its lambda is reused.
 */
internal object SearchLanguageLabel {
    /* OutlinedButton content */
    val content: @Composable RowScope.() -> Unit = {
        Text("Search language", color = Frost.popInk, fontSize = 13.sp)
    }
}
