/*
 * Exposes the Gloss.grain image as one shader brush, built lazily on first access and then reused.
 */
package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode

/** Shared tiled grain shader, built once. */
internal object GrainHolder {
    /**
     * Repeating on both axes tiles the grain across surfaces larger than the image.
     */
    val brush: ShaderBrush by lazy { ShaderBrush(ImageShader(Gloss.grain, TileMode.Repeated, TileMode.Repeated)) }
}
