package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

/**
 * Stores received text as TranslateSelectionPanel's source, using an empty string for null.
 */
private class TranslateSourceUpdater(
    private val source: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        // A null update is stored as an empty string, not null.
        source.value = p1.orEmpty()
    }
}
