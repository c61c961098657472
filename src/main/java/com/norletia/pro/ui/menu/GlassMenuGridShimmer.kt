/*
 * Picks an icon's shimmer value, with the override taking precedence over reduced.
 */
package com.norletia.pro.ui.menu

private class GlassMenuGridShimmer(
    val shimmerOverride: Float?,
    val idx: Int,
    val reduced: Boolean,
    val shimmer: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>
) : () -> Float {
    override fun invoke(): Float = when {
        // idx / 3 groups indices in threes: idx 7 gives group 2.
        shimmerOverride != null -> MenuIconStyle.shimmer(shimmerOverride, idx / 3)
        reduced -> -1f
        else -> MenuIconStyle.shimmer(shimmer.value, idx / 3)
    }
}
