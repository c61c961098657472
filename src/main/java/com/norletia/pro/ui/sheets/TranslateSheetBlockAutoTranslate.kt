package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setBlockSite

@Composable
private fun rememberTranslateSheetBlockAutoTranslate(
    vm: BrowserViewModel,
    blockSiteState: MutableState<Boolean>,
): (Boolean) -> Unit {
    return remember(vm, blockSiteState) {
        { checked ->
        blockSiteState.value = checked
        // Only checking applies the block; unchecking just clears the local state and calls
        // nothing on vm.
        if (checked) vm.setBlockSite(true)
    }
    }
}
