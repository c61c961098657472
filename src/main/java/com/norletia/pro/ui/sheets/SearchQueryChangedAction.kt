/*
 * Runs on each edit of the search field: it stores the new query, then sets the match index to -1
 * so stepping no longer counts from a position in the old matches.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SearchQueryChangedAction(
    private val query: MutableState<String>,
    private val matchIdx: MutableIntState,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setSourceEditorQuery(query, it)
        setMatchIndex(matchIdx, -1)
    }
}
