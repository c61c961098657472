package com.norletia.pro.music

import androidx.compose.runtime.MutableState

internal class TapRecordLambda(private val taps: MutableState<List<Long>>) : () -> Unit {
  override fun invoke() {
    // Example: with taps at 0 and 1000 ms, a tap at 3500 ms keeps only 1000 and 3500.
    val now = System.currentTimeMillis()
    // Keep only taps from the last 3 seconds, at most 8 of them
    taps.value = (taps.value.filter { now - it < 3000 } + now).takeLast(8)
  }
}
