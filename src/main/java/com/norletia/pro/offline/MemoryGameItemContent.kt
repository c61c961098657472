/*
 * Draws one tile of a memory grid, showing its symbol only while its index is matched in done or
 * turned up in shown. Tapping a hidden tile appends its index to shown, and the second pick counts
 * one move; this class never removes indices from shown or writes done.
 */
package com.norletia.pro.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MemoryGameItemContent(
    private val items: List<String>,
    private val done: MutableState<List<Int>>,
    private val shown: MutableState<List<Int>>,
    private val moves: MutableState<Int>
) {
    @Composable
    operator fun LazyGridItemScope.invoke(i: Int) {
        val s = items[i]
        // A tile counts as open if matched or turned up, so it shows its symbol and ignores taps.
        val open = done.value.contains(i) || shown.value.contains(i)
        Box(
            Modifier
                .aspectRatio(1f)
                .background(if (open) Color(0xFF37474F) else Color(0xFF5E35B1), RoundedCornerShape(10.dp))
                .clickable(enabled = !open && shown.value.size < 2) {
                    shown.value = shown.value + i
                    // Counts only on the second pick, so picks one and two make one move.
                    if (shown.value.size == 2) moves.value = moves.value + 1
                },
            contentAlignment = Alignment.Center
        ) {
            Text(if (open) s else "?", color = Color.White, fontSize = 24.sp)
        }
    }
}
