package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

/**
 * A start value off the 5-step grid, e.g. 3, goes 8, 13, 18, 23, then 5.
 */
internal class RecentIncrementAction(private val recent: MutableState<Int>) : () -> Unit {
  override fun invoke() {
    // Steps through 5, 10, 15, 20 and then wraps back to 5.
    recent.value = if (recent.value < 20) recent.value + 5 else 5
  }
}
