/*
 * Wraps content in a copy of the enclosing MaterialTheme whose surface, container and background
 * roles are all transparent, so Material components inside let the backdrop show through.
 * Frost.popInk becomes the text and content color, and Frost.popGlow becomes primary and, faded,
 * the outlines. Typography and shapes carry over unchanged from the outer theme.
 */
package com.norletia.pro.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

@Composable
fun NeonScope(content: @Composable () -> Unit) {
    val ink = Frost.popInk
    val glow = Frost.popGlow
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = glow,
            background = Color.Transparent,
            onBackground = ink,
            surface = Color.Transparent,
            onSurface = ink,
            surfaceVariant = Color.Transparent,
            onSurfaceVariant = ink.copy(alpha = 0.85f),
            outline = glow.copy(alpha = 0.7f),
            outlineVariant = glow.copy(alpha = 0.4f),
            surfaceContainerHigh = Color.Transparent,
            surfaceContainerLowest = Color.Transparent,
            surfaceDim = Color.Transparent,
            surfaceContainerHighest = Color.Transparent,
            surfaceContainerLow = Color.Transparent,
            surfaceContainer = Color.Transparent
        ),
        typography = MaterialTheme.typography,
        shapes = MaterialTheme.shapes,
        content = {
            androidx.compose.runtime.CompositionLocalProvider(
                LocalContentColor provides ink,
                LocalTextStyle provides LocalTextStyle.current.copy(shadow = null)
            ) {
                // Before content runs, the content color is set to ink directly and any shadow on
                // the inherited text style is removed.
                content()
            }
        }
    )
}
