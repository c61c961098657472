/*
 * Shows one speed menu entry as sp followed by ×, with a check mark when sp equals the current
 * speed; for example, sp 1.0 gives "✓ 1.0×".
 */
package com.norletia.pro.media

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState

internal class MediaPlayerSpeedLabel(
    private val sp: Float,
    private val speed: MutableFloatState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text((if (sp == speed.floatValue) "✓ " else "") + "${sp}×")
    }
}
