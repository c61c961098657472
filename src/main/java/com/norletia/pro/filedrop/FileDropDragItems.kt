/*
 * Decides what dragging one item carries: every chosen item when that item is selected and more
 * than one is chosen, otherwise just the item.
 */
package com.norletia.pro.filedrop

import androidx.compose.runtime.MutableState

internal class FileDropDragItems(private val item: FileDrop.Item, private val chosen: List<FileDrop.Item>, private val sel: MutableState<List<String>>) : () -> List<FileDrop.Item> {
    override fun invoke(): List<FileDrop.Item> = if (sel.value.contains(FileDrop.key(item)) && chosen.size > 1) chosen else listOf(item)
}
