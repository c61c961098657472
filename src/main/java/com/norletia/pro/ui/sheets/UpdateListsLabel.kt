/*
 * Composable label text that reads the updating flag, so it recomposes whenever that state
 * switches between the two captions.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UpdateListsLabel(private val updating: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) { Text(if (updating.value) "Updating…" else "Update lists now") }
}
