/*
 * Supplies the "Retry" button label as RowScope content; with no color set, Text takes the
 * surrounding content color.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RetryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Retry",
    )
}
