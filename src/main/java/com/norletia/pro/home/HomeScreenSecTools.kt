/*
 * Adds the quick-actions tool strip to the home body as a 16dp gap followed by QuickActionsRow,
 * drawn in the backdrop's text colour and called as a ColumnScope extension from within the parent
 * column.
 */
package com.norletia.pro.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norletia.pro.nextgen.QuickActionsRow

/**
 * Renders the QuickActionsRow tool strip inside the scrollable home body of
 * HomeScreen.kt.
 */
internal class HomeScreenSecTools(
    private val onBackdrop: Color,
) {
    @Composable
    fun ColumnScope.Content() {
        Spacer(Modifier.height(16.dp))
        QuickActionsRow(onBackdrop)
    }
}
