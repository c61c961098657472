/*
 * Clears the dragging flag when a platter drag is cancelled.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class PlatterDragCancel(private val dragging: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    dragging.value = false
  }
}
