package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

/**
 * Clears TranslateSelectionPanel's error and sets the source text again.
 */
private class ClearTranslateAction(
    private val error: MutableState<String?>,
    private val source: MutableState<String?>,
) : () -> Unit {
    override fun invoke()  {
        error.value = null
        val s = source.value
        // Writing null first makes this a change even when the text is the same.
        source.value = null
        source.value = s
      }
}
