/*
 * Drag-cancel handler with the same rule: a long press that moved nothing still sets askRemove to
 * the name.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ShortcutRemoveB(private val name: String, private val moved: MutableState<Boolean>, private val askRemove: MutableState<String?>) : () -> Unit {
    override fun invoke() { if (!moved.value) askRemove.value = name }
}
