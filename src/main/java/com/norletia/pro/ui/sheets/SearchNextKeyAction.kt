/*
 * Keyboard-action form of the next-match step, used from an IME action such as Search; it ignores
 * the KeyboardActionScope.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class SearchNextKeyAction(
    private val matchIdx: MutableIntState,
    private val matches: List<Int>,
    private val value: MutableState<TextFieldValue>,
    private val query: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // This call is the same as the one in SearchNextAction, so any change to next-match
        // stepping must be made in both.
        select(matches, matchIdx, value, query, matchIndex(matchIdx) + 1)
    }
}
