package com.norletia.pro.ui.sheets

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.applySourceEdit
import com.norletia.pro.browser.shareSource

// State helpers of the page source editor's find strip, wrap chip and apply menu.

internal fun sourceEditorValue(value: MutableState<TextFieldValue>): TextFieldValue = value.value

internal fun setSourceEditorValue(value: MutableState<TextFieldValue>, v: TextFieldValue) { value.value = v }

internal fun setSourceEditorQuery(query: MutableState<String>, q: String) { query.value = q }

internal fun matchIndex(matchIdx: MutableIntState): Int = matchIdx.intValue

internal fun setMatchIndex(matchIdx: MutableIntState, i: Int) { matchIdx.intValue = i }

internal fun wrapEnabled(wrap: MutableState<Boolean>): Boolean = wrap.value

internal fun setWrapEnabled(wrap: MutableState<Boolean>, on: Boolean) { wrap.value = on }

/** Selects match [i] (wrapping around both ends) of [query] in the editor text. */
internal fun select(
    matches: List<Int>, matchIdx: MutableIntState, value: MutableState<TextFieldValue>,
    query: MutableState<String>, i: Int,
) {
    if (matches.isEmpty()) return
    matchIdx.intValue = ((i % matches.size) + matches.size) % matches.size
    val s = matches[matchIdx.intValue]
    value.value = value.value.copy(selection = TextRange(s, s + query.value.length))
}

/** "Apply source → DOM": the edited source replaces the page's document. */
internal class ApplySourceEditClick(
    private val vm: BrowserViewModel,
    private val applyMenu: MutableState<Boolean>,
    private val value: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() { applyMenu.value = false; vm.applySourceEdit(value.value.text, replaceBlob = false) }
}

/** "Source → external editor": the edited source goes to another app. */
internal class ShareSourceClick(
    private val vm: BrowserViewModel,
    private val applyMenu: MutableState<Boolean>,
    private val value: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() { applyMenu.value = false; vm.shareSource(value.value.text) }
}
