/*
 * Callback that writes each message it receives into the gesture HUD state, replacing whatever
 * text was there.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

internal class GestureHudAction(
    private val gestureHud: MutableState<String>
) : (String) -> Unit {
    override fun invoke(msg: String) {
        gestureHud.value = msg
    }
}
