/*
 * Renders the most-visited row inside a column and wires each tile tap to view-model navigation.
 */
package com.norletia.pro.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.norletia.pro.browser.BrowserViewModel

/** Renders the most-visited row. */
internal class QuickSectionContent(
    private val mvHistory: List<Pair<String, String>>,
    private val onBackdrop: Color,
    private val vm: BrowserViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each composition builds a new navigate callback, which sends a tapped tile's url to the
        // view-model.
        MostVisitedRow(mvHistory, onBackdrop, QuickTileNavigate(vm))
    }
}
