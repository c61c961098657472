/*
 * Clears the shared holo lift only once it is marked down; a null lift or one still up stays
 * unchanged.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState

internal class SoulMenuHoloClearAction(private val holo: MutableState<HoloLift?>) : () -> Unit {
    override fun invoke() {
        if (holo.value?.up == false) {
            holo.value = null
        }
    }
}
