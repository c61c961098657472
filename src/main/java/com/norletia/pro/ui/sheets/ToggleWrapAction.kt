/*
 * Flips the line-wrap flag by reading it through wrapEnabled and writing its negation.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableState

private class ToggleWrapAction(
    private val wrap: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setWrapEnabled(wrap, !wrapEnabled(wrap))
    }
}
