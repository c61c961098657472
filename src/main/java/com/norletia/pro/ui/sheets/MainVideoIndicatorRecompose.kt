/*
 * A composable lambda object that renders MainVideoIndicator from the BrowserUiState and
 * BrowserViewModel held in its constructor parameters.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

private class MainVideoIndicatorRecompose(
    private val state: BrowserUiState,
    private val vm: BrowserViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MainVideoIndicator(state, vm)
    }
}
