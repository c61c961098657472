/*
 * Turns A-B looping off by resetting both markers to -1, which SetLoopBAction treats as unset, and
 * shows a HUD note.
 */
package com.norletia.pro.media

internal class ClearLoopAction(
    private val abA: androidx.compose.runtime.MutableLongState,
    private val abB: androidx.compose.runtime.MutableLongState,
    private val gestureHud: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        abA.longValue = -1L; abB.longValue = -1L; gestureHud.value = "A-B off"
    }
}
