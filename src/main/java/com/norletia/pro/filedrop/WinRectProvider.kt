/*
 * Supplier that reads the window rectangle state on each call, so it returns the current value
 * rather than one captured at construction.
 */
package com.norletia.pro.filedrop

import androidx.compose.runtime.MutableState

internal class WinRectProvider(private val winRectState: MutableState<androidx.compose.ui.geometry.Rect>) : () -> androidx.compose.ui.geometry.Rect {
    override fun invoke(): androidx.compose.ui.geometry.Rect = winRectState.value
}
