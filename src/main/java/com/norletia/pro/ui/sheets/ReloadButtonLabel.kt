/*
 * Supplies the "Reload" button label as RowScope content, drawn in Ink at default size.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReloadButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Reload",
        color = Ink,
    )
}
