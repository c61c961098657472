/*
 * Builds a remembered click handler that passes false to openTranslateSheet on vm, then opens the
 * NextGen TRANSLATE_SELECTION panel.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.browser.openTranslateSheet

@Composable
internal fun rememberTranslateSheetNextGen(vm: BrowserViewModel): () -> Unit {
    // Keyed on vm only, so the same lambda survives recompositions until the view model changes.
    return remember(vm) { { vm.openTranslateSheet(false); NextGen.open(NextGen.Panel.TRANSLATE_SELECTION) } }
}
