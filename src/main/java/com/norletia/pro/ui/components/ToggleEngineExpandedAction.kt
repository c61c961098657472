/*
 * Flips whether this engine's id is in the shared expanded set.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.data.model.SearchEngine


internal class ToggleEngineExpandedAction(
    private val eng: SearchEngine,
    private val expanded: MutableState<Set<String>>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        // A new set is assigned so state observers see the change. For example, {x} toggled for x
        // becomes {}, and toggling again restores {x}.
        expanded.value =
            if (eng.id in expanded.value) expanded.value - eng.id else expanded.value + eng.id
    }

}
