/*
 * Flips a shared Compose boolean state on each call, true to false and back.
 */
package com.norletia.pro.ott

import androidx.compose.runtime.MutableState

/** Toggle the reorder/hide edit mode. */
class OttHubScreenEditToggle(private val editingState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { editingState.value = !editingState.value }
}
