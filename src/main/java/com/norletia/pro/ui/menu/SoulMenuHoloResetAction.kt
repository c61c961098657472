/*
 * Marks the current holo lift as down by copying it with up set to false; a null lift stays null.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState

internal class SoulMenuHoloResetAction(private val holo: MutableState<HoloLift?>) : () -> Unit {
    override fun invoke() {
        holo.value = holo.value?.copy(up = false)
    }
}
