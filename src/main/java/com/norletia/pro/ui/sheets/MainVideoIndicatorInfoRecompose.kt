/*
 * A composable wrapper that draws MainVideoIndicator with the state and view model captured when
 * the object was constructed.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

private class MainVideoIndicatorInfoRecompose(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MainVideoIndicator(state, vm)
    }
}
