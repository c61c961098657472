/*
 * Returns the icon's first sway component, or 0f when reduced.
 */
package com.norletia.pro.ui.menu

private class GlassMenuGridSway(
    val reduced: Boolean,
    val clockOverride: Float?,
    val clock: androidx.compose.runtime.State<Float>,
    val idx: Int
) : () -> Float {
    /**
     * Unlike the graphics layer, reduced wins even over a clock override.
     */
    override fun invoke(): Float = if (reduced) 0f else MenuIconStyle.sway(clockOverride ?: clock.value, idx).first
}
