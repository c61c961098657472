/*
 * Remembers a setter that writes the checkbox value into blockPageState only; unlike the site
 * block handler, nothing is sent to vm.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun rememberTranslateSheetSetBlockPage(blockPageState: MutableState<Boolean>): (Boolean) -> Unit {
    return remember(blockPageState) { { checked -> blockPageState.value = checked } }
}
