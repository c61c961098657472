/*
 * Lowers the shared holo lift only when MenuHolo.outside for h's label returns RESTORE; any other
 * act leaves the state as it is.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState

internal class SoulMenuHoloRestoreAction(private val h: HoloLift, private val holo: MutableState<HoloLift?>) : () -> Unit {
    override fun invoke() {
        if (MenuHolo.outside(h.label).act == MenuHolo.Act.RESTORE) {
            // Copies the current state value rather than h, so this lowers whatever lift is
            // current at that moment.
            holo.value = holo.value?.copy(up = false)
        }
    }
}
