package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.translateCurrentPage

@Composable
private fun rememberTranslateSheetTranslateOrToast(
    vm: BrowserViewModel,
    blockPageState: MutableState<Boolean>,
): () -> Unit {
    // The state is read when clicked, not when remembered, so toggling takes effect without
    // rebuilding the lambda.
    return remember(vm, blockPageState) {
        {
        // A page blocked from auto-translate only gets a notice instead of a translation
        if (blockPageState.value) vm.toast("This page blocked from auto-translate")
        else vm.translateCurrentPage()
    }
    }
}
