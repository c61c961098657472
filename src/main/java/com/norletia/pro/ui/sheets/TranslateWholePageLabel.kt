/*
 * Supplies one shared row-scoped lambda that draws a bold label with no explicit colour, so the
 * enclosing button's content colour applies.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The lambda is built once, then reused.
 */
internal object TranslateWholePageLabel {
    /* Button content */
    val content: @Composable RowScope.() -> Unit = {
        Text("Translate whole page", fontWeight = FontWeight.Bold)
    }
}
