/*
 * Defines a reusable bold "Allow" label typed as RowScope content, so it can be passed straight in
 * as a button's content lambda; it is colored with Accent.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val AllowButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Allow",
        fontWeight = FontWeight.Bold,
        color = Accent,
    )
}
