package com.norletia.pro.tempmail

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** Offset from the stored position `bx`/`by`, rounded to whole pixels. */
internal class TempMailOffsetProvider(private val ui: TempMailUi) : (Density) -> IntOffset {

    /**
     * Rounds to the nearest pixel, ties upward: bx = 12.5 gives 13, bx = -0.4 gives 0.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(ui.bx.roundToInt(), ui.by.roundToInt())
}
