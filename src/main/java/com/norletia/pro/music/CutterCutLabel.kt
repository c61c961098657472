/*
 * Supplies the Cut button's row content. The text follows the busy flag that CutterCutClick sets
 * before a trim and clears after it.
 */
package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CutterCutLabel(
    private val busy: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (CutterState.isBusy(busy)) "Cutting\u2026" else "Cut")
    }
}
