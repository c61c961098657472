/*
 * Draws the teal PIN button label from the current state on each recomposition.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.ui.theme.NorletiaColors

/** "Set PIN" / "Unlock" button text. */
private class PinButtonText(private val state: State<BrowserUiState>) {
    @Composable
    operator fun RowScope.invoke() {
        // Only safePinMode equal to "set" shows "Set PIN"; every other mode shows "Unlock".
        Text(if (state.value.safePinMode == "set") "Set PIN" else "Unlock", color = NorletiaColors.teal)
    }
}
