/*
 * Decides which items an entry acts on: the whole chosen list or only this item.
 */
package com.norletia.pro.filedrop

import androidx.compose.runtime.MutableState

class ChosenItemsProvider(
    private val item: FileDrop.Item,
    private val chosen: List<FileDrop.Item>,
    private val selState: MutableState<List<String>>
) : () -> List<FileDrop.Item> {
    /**
     * The group is returned only if this item is selected and more than one item is chosen.
     */
    override fun invoke(): List<FileDrop.Item> =
        if (selState.value.contains(FileDrop.key(item)) && chosen.size > 1) chosen else listOf(item)
}
