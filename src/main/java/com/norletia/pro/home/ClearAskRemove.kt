/*
 * Sets askRemove to null when invoked, so no shortcut name is left pending removal.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ClearAskRemove(private val askRemove: MutableState<String?>) : () -> Unit {
    override fun invoke() { askRemove.value = null }
}
