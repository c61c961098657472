/*
 * Fills the style picker grid with a leading Classic cell that clears the active style, then one
 * cell per style that matches the current query. Tapping a cell applies its choice through
 * styles.select and then calls onDismiss.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.norletia.pro.ui.theme.WorldStyles

private class WorldStyleGalleryGrid(
    private val styles: WorldStyles,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val qState: MutableState<String>,
    private val onPickPalette: (String) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        grid.item {
            // Classic is highlighted only while no style is active.
            StyleCell("Classic", "✦ ☰ ⌂", Color(0xFF00F5FF), Color(0xFF3A1CFF), styles.active == null) {
                styles.select(context, null)
                onDismiss()
            }
        }
        // search runs once for the count and again for each cell, so a given query must give the
        // same size and order on every call.
        grid.items(styles.search(qState.value).size) { i ->
            val s = styles.search(qState.value)[i]
            // Shows at most the first four glyphs joined together; highlighting compares ids.
            StyleCell(s.name, s.glyphs.take(4).joinToString(""), s.neon, s.primary, styles.active?.id == s.id) {
                styles.select(context, s)
                // Select the style's palette too.
                onPickPalette(s.palette.id)
                onDismiss()
            }
        }
    }
}
