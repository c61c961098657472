/*
 * Clears the dragging flag when a platter drag ends normally.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class PlatterDragStop(private val dragging: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    dragging.value = false
  }
}
