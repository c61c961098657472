/*
 * Shows the cover-fetch button label, switching to the in-progress text while the shared busy flag
 * is true.
 */
package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CoverFetchLabel(private val busy: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        val label: String = if (busy.value) "Fetching…" else "Fetch covers"
        Text(label)
    }
}
