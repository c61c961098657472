/*
 * Takes each measured omnibox size and copies its width and height into two separate Compose
 * states for readers to observe.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** Tracks the omnibox field size. */
internal class FieldSizeListener(
    private val fieldWState: MutableState<Int>,
    private val fieldHState: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        fieldWState.value = size.width
        fieldHState.value = size.height
    }
}
