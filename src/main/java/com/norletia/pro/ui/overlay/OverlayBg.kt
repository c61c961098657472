package com.norletia.pro.ui.overlay

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/** Shared overlay-surface styling and state, process-wide in memory. */
object OverlayBg {
    /** Observable home-screen flag. */
    val isHome: MutableState<Boolean> = mutableStateOf(false)
    val NeonGreen = Color(0xFFA9C4DD)
    val NeonPink = Color(0xFFFF1FA8)
    val NeonViolet = Color(0xFF7A12FF)
    val Onion = Color(0xFF9B3D8C)
    val DarkBlue = Color(0xFF0B2A8C)

    /**
     * Overlays start SOLID; next() then steps through BLUR and TRANSPARENT.
     */
    fun defaultMode(): BgMode = BgMode.SOLID
}
