/*
 * Supplies the "Open in New Tab" button label as RowScope content, drawn in Ink.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OpenInNewTabButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Open in New Tab",
        color = Ink,
    )
}
