/*
 * Composable label for the close-duplicates item in 11sp text: with dupCount 3 it shows "Close 3
 * duplicate(s)", and with zero or less it shows "No duplicates".
 */
package com.norletia.pro.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class TabSwitcherDuplicateLabel(private val dupCount: Int) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (dupCount > 0) "Close $dupCount duplicate(s)" else "No duplicates",
            fontSize = 11.sp,
        )
    }
}
