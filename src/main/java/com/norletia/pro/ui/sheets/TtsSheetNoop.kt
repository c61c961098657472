/*
 * Remembers one empty handler for the whole composition, since it takes no keys.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun rememberTtsSheetNoop(): () -> Unit {
    return remember { {} }
}
