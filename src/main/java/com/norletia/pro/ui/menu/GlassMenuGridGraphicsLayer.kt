/*
 * Configures an icon's graphics layer: it hides the icon while it is the lifted label and tilts it
 * by a clock-driven sway.
 */
package com.norletia.pro.ui.menu

private class GlassMenuGridGraphicsLayer(
    val lifted: String?,
    val label: String,
    val reduced: Boolean,
    val clockOverride: Float?,
    val clock: androidx.compose.runtime.State<Float>,
    val idx: Int
) : (androidx.compose.ui.graphics.GraphicsLayerScope) -> Unit {
    override fun invoke(scope: androidx.compose.ui.graphics.GraphicsLayerScope) {
        if (lifted == label) scope.alpha = 0f else scope.alpha = 1f
        // An explicit clock override applies sway even when reduced is set; otherwise reduced
        // leaves rotation untouched.
        if (!reduced || clockOverride != null) {
            val (ry, rx) = MenuIconStyle.sway(clockOverride ?: clock.value, idx)
            scope.rotationY = ry
            scope.rotationX = rx
            scope.cameraDistance = 12f * scope.density
        }
    }
}
