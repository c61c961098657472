/*
 * Clears the long-press blurb by setting its state to null, as a no-argument callback.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState
import com.norletia.pro.data.model.SearchEngine

private class EnginePickerClearBlurb(
    private val blurb: MutableState<SearchEngine?>,
) : () -> Unit {
    override fun invoke() {
        blurb.value = null
    }
}
