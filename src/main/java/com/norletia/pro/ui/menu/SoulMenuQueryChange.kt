/*
 * A text-change handler that stores the new query and stamps MenuSearch.typingAt with the current
 * time on every change.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState

internal class SoulMenuQueryChange(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        this.query.value = it
        MenuSearch.typingAt = System.currentTimeMillis()
    }
}
