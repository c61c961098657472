/*
 * Supplies the "Go Back" button label as RowScope content, colored with Accent instead of Ink.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val GoBackButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Go Back",
        color = Accent,
    )
}
