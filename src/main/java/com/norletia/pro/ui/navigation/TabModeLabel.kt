/*
 * Shows an indigo, semibold label for the current mode, which updates when the state changes.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.TabModeLabel(
    modeState: MutableIntState,
) {
    Text(
        when (modeState.intValue) {
            2 -> "Incognito tab"
            3 -> "Tor tab"
            1 -> "Torrent tab"
            else -> "New tab"
        },
        color = Color(0xFF5C6BC0),
        fontWeight = FontWeight.SemiBold,
    )
}
