/*
 * Fixed keyboard dimensions, plus row and strip heights scaled by a clamped factor.
 */
package com.norletia.pro.keyboard

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object KbSize {
    val ROW: Dp = 30.dp
    val STRIP: Dp = 26.dp
    /**
     * Strip plus four rows plus 6 dp: 26 + 120 + 6 = 152 dp.
     */
    val TOTAL: Dp = (STRIP + ROW * 4) + 6.dp

    val HANDLE: Dp = 14.dp
    val LANDSCAPE_TOTAL: Dp = (ROW * 2) + 4.dp
    fun row(scale: Float): Dp = ROW * NxtKb.clampScale(scale)
    fun strip(scale: Float): Dp = STRIP * NxtKb.clampScale(scale).coerceAtMost(1.3f)
}
