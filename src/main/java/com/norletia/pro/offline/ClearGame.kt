/*
 * Resets the shared selected-game state to null whenever it is invoked.
 */
package com.norletia.pro.offline

import androidx.compose.runtime.MutableState

class ClearGame(
    private val game: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        game.value = null
    }
}
