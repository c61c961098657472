/*
 * Inverts the world flag, which Apply copies into NewsPrefs unchanged.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

internal class ToggleWorldAction(private val world: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { world.value = !world.value }
}
