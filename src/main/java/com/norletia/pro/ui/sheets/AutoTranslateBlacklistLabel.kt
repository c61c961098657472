/*
 * Supplies one shared Compose lambda that draws a teal text label for a row-scoped button slot.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norletia.pro.ui.theme.NorletiaColors

/**
 * The lambda is built once with the object, then reused.
 */
internal object AutoTranslateBlacklistLabel {
    /* TextButton content */
    val content: @Composable RowScope.() -> Unit = {
        Text("Automatic translation blacklist…", color = NorletiaColors.teal)
    }
}
