/*
 * Drag-end handler: if no step moved the shortcut, stores its name in askRemove to request
 * removal.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ShortcutRemoveA(private val name: String, private val moved: MutableState<Boolean>, private val askRemove: MutableState<String?>) : () -> Unit {
    override fun invoke() { if (!moved.value) askRemove.value = name }
}
