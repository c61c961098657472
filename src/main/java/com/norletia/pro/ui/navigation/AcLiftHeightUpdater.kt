/*
 * Size callback that stores the measured height, in pixels, into a shared integer state.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

/** نظام حفظ الارتفاع المقاس لرفع الأدوات. */
class AcLiftHeightUpdater(private val acLiftPx: MutableIntState) : (IntSize) -> Unit {
    override fun invoke(s: IntSize) {
        // Only the height is kept; the width is dropped.
        acLiftPx.intValue = s.height
    }
}
