/*
 * Supplies one shared row-scoped Compose lambda that draws a small 13 sp label in the Frost ink
 * colour.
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
internal object ChangeLanguageLabel {
    /* OutlinedButton content */
    val content: @Composable RowScope.() -> Unit = {
        Text("Change language", color = Frost.popInk, fontSize = 13.sp)
    }
}
