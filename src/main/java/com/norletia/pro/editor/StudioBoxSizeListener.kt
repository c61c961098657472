package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** Luu `IntSize` moi khi Box editor do duoc layout lai. */
internal class StudioBoxSizeListener(
    private val boxSizeState: MutableState<IntSize>,
) : Function1<IntSize, Unit> {
    /**
     * Runs on every re-layout, so the state always holds the most recent measured size.
     */
    override fun invoke(size: IntSize) { ImageEditorActivity.writeBoxSize(boxSizeState, size) }
}
