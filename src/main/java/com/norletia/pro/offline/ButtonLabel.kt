/*
 * Supplies a button's row content as a single small text label showing the stored string.
 */
package com.norletia.pro.offline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ButtonLabel(
    private val l: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(l, fontSize = 12.sp)
    }
}
