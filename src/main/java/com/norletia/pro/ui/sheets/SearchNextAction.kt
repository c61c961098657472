/*
 * Steps to the next search match by passing the stored match index plus one to select, together
 * with the match offsets, the editor value and the query.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class SearchNextAction(
    private val matchIdx: MutableIntState,
    private val matches: List<Int>,
    private val value: MutableState<TextFieldValue>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        select(matches, matchIdx, value, query, matchIndex(matchIdx) + 1)
    }
}
