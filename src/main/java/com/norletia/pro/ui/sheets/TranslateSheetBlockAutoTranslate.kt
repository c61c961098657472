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
        // Checking applies the block and unchecking lifts it; both update the local state and
        // vm.
        vm.setBlockSite(checked)
    }
    }
}
