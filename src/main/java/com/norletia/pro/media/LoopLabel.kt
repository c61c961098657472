/*
 * Composable menu label that reads the loop state, so it recomposes when loop changes and shows a
 * check mark while looping is on.
 */
package com.norletia.pro.media

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoopLabel(
    private val loop: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (loop.value) "✓ Loop" else "Loop")
    }
}
