/*
 * Supplies the "Go Home" button label as RowScope content, drawn in Ink at default size and
 * weight.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val GoHomeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Go Home",
        color = Ink,
    )
}
