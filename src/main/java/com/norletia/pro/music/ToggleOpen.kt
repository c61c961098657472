/*
 * Flips a shared boolean state, so each call switches between open and closed.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

/** Toggles the expanded state. */
private class ToggleOpen(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { open.value = !open.value }
}
