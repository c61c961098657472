package com.norletia.pro.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.norletia.pro.browser.BrowserViewModel

/** "Stay here" when the ask has a web target, else "Cancel" (lambda-hoist). */
class ExtAskStayLabel(private val ask: BrowserViewModel.ExtAsk) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The ask is fixed at construction, so build a new label for each ask shown.
        Text(if (ask.web != null) "Stay here" else "Cancel")
    }
}
