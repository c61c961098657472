/*
 * Resets the shared search query state to an empty string when invoked.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState

/** Очистка поля поиска. */
internal class ClearSearchAction(private val query: MutableState<String>) : () -> Unit {
    override fun invoke() {
        query.value = ""
    }
}
