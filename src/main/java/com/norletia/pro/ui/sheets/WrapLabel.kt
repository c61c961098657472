/*
 * Shows the wrap flag as "Wrap: on" or "Wrap: off" in 12 sp text coloured Ink, reading it through
 * wrapEnabled each time it composes.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class WrapLabel(
    private val wrap: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (wrapEnabled(wrap)) "Wrap: on" else "Wrap: off", color = Ink, fontSize = 12.sp)
    }
}
