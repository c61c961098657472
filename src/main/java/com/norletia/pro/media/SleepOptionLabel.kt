/*
 * Renders a sleep option's text with a check mark when its minutes equal sleepMin. Reading
 * sleepMin here makes Compose redraw the label when the selection changes.
 */
package com.norletia.pro.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SleepOptionLabel(
    private val minutes: Int,
    private val sleepMin: androidx.compose.runtime.MutableIntState
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Text((if (minutes == sleepMin.intValue) "✓ " else "") + PlayerMath.sleepLabel(minutes))
    }
}
