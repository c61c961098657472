package com.norletia.pro.filedrop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class FileDropWinRectGetter(private val winRect: MutableState<Rect>) : () -> Rect {
    /**
     * Read per call, so callers get the current rect, never null.
     */
    override fun invoke(): Rect = winRect.value
}
