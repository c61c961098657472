/*
 * Click handler that sets the turn state to its fixed value k.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class SetTurnAction(private val k: String, private val turn: MutableState<String>) :
    () -> Unit {
    override operator fun invoke() {
        turn.value = k
    }
}
