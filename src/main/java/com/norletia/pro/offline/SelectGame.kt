/*
 * Sets the shared selected-game state to its stored key when invoked.
 */
package com.norletia.pro.offline

import androidx.compose.runtime.MutableState

class SelectGame(
    private val k: String,
    private val game: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        game.value = k
    }
}
