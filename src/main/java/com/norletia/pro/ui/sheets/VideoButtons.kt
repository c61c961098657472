/*
 * Layout constants in dp, a bottom-end alignment, and colors, including a translucent blue and a
 * light palette; this object holds only values and no logic.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

object VideoButtons {
    /**
     * The high byte 0x88 is alpha, 136/255, so about 53% opaque.
     */
    val BLUE_SOFT: Color = Color(0x8890CAF9)
    const val BLUE_SIZE_DP = 24
    const val BLUE_TOUCH_DP = 40
    const val BLUE_TUCK_DP = 8
    const val BLUE_EDGE_END_DP = 0

    val BLUE_ALIGN = Alignment.BottomEnd

    const val GREY_INDICATOR = false

    const val PLAY_DP = 26
    const val PLAY_BOTTOM_DP = 23
    const val PLAY_END_DP = 8

    const val DL_DP = 40
    const val DL_BOTTOM_DP = 16
    const val DL_END_DP = 44
    const val GAP_DP = 10

    const val BOTTOM_DP = 16

    // Light palette, as ARGB.
    const val LIGHT_TOP: Long = 0xFFF9FAFB
    /**
     * These stay Long because an opaque ARGB value such as 0xFFE6E8EB is above Int.MAX_VALUE.
     */
    const val LIGHT_BOTTOM: Long = 0xFFE6E8EB
    const val LIGHT_ICON: Long = 0xFF6B7280
}
