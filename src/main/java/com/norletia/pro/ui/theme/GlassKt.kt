@file:JvmName("GlassKt")

package com.norletia.pro.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * The structural helper for the POPUP: a gloss surface of the Glass tone
 * in the given shape.
 */
fun Modifier.glassPanel(shape: Shape): Modifier =
    this.glossSurface(shape, GlossTone.Glass, 3.dp)

/** When [active] and the platform supports it, blurs the content by 18dp;
 *  otherwise leaves the modifier unchanged. */
fun Modifier.glassBackdrop(active: Boolean): Modifier =
    if (active && Glass.blurSupported) this.blur(18.dp) else this

/** Provides the popup's pop ink as the content colour for [content]. */
@Composable
fun DarkInk(content: @Composable () -> Unit) {
    // Children that read LocalContentColor get the pop ink, whatever content colour the
    // surrounding Material theme supplies.
    CompositionLocalProvider(LocalContentColor provides Frost.popInk, content = content)
}
