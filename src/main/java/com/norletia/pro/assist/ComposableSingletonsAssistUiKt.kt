/*
 * Holds two composable lambdas as object fields so the same instances are reused: one draws a 16sp
 * star glyph, the other a 12sp accent-colored "Hide" label inside a Row.
 */
package com.norletia.pro.assist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.Glass

/** Composable lambdas shared by AssistUi. */
object ComposableSingletonsAssistUi {
    internal val lambda_1: @Composable () -> Unit = {
        Text(text = "✦", fontSize = 16.sp)
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "Hide", color = Glass.accent, fontSize = 12.sp)
    }
}
