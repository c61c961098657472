package com.norletia.pro.premium

import androidx.compose.runtime.MutableState

/**
 * Four digits cap the delay at 9999 minutes; an empty field is still possible.
 */
internal class DlPanelMinsChange(private val mins: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep digits only, at most four of them
        mins.value = it.filter { c -> c.isDigit() }.take(4)
    }
}
