/*
 * Switches between selecting every shown item and selecting none.
 */
package com.norletia.pro.filedrop

// Captured-Compose-state lambdas extracted from the Compose bodies

internal class ToggleAllSelection(
    private val chosen: List<com.norletia.pro.filedrop.FileDrop.Item>,
    private val shown: List<com.norletia.pro.filedrop.FileDrop.Item>,
    private val sel: androidx.compose.runtime.MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
                // Equal sizes count as everything selected: with 5 shown and 5 chosen the
                // selection empties, but with 3 chosen all 5 keys become selected.
                sel.value = if (chosen.size == shown.size) emptyList() else shown.map(com.norletia.pro.filedrop.FileDrop::key)
            }
}
