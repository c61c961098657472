/*
 * Click handler that only sets the shared showLoc flag to true.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class LocationOpenAction(private val showLoc: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showLoc.value = true
  }
}
