/*
 * Flips the search visibility flag on each call, so true becomes false and false becomes true.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenToggleSearch(
    private val showSearchState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSearchState.value = showSearchState.value.not()
    }
}
