/*
 * Draws the badge number as small white text from a State<Int>; because Content reads n.value, the
 * text recomposes whenever that state changes.
 */
package com.norletia.pro.ui.menu

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class ShieldBadgeCount(private val n: State<Int>) {
    @Composable
    fun Content() {
        Text(
            text = this.n.value.toString(),
            color = Color.White,
            fontSize = 9.sp,
        )
    }
}
