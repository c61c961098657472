/*
 * Text-change callback that copies each new search text into the query state.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenQueryChange(
    private val queryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        queryState.value = it
    }
}
