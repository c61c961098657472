package com.norletia.pro.ui.sheets

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Confirm-button content lambda. */
private class TabRecoveryOverlayConfirmButton(private val confirm: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one TabRecoveryDismissClick across recompositions, so TextButton receives
        // the same onClick each time.
        val onClick = remember { TabRecoveryDismissClick(confirm) }
        TextButton(onClick = onClick, content = BrowserControlSheetsSingletons.goBackLabel)
    }
}
