/*
 * Handles the question field's keyboard action by starting an "ask" request through askPanelRun.
 * It gets the same kinds of MutableState holders as the send button's click handler, so typing and
 * clicking can act on one set of panel state.
 */
package com.norletia.pro.nextgen

import android.content.Context

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

import kotlinx.coroutines.CoroutineScope

/** Question field keyboard action: asks when the question isn't blank and nothing is running. */
internal class AskKeyboardAction(
    private val question: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val url: String,
    private val onPage: Boolean,
    private val vm: BrowserViewModel,
    private val output: MutableState<String>,
    private val label: MutableState<String>,
    private val imageUri: MutableState<String?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val state: BrowserUiState,
    private val title: String,
    private val backend: Boolean,
) : Function1<KeyboardActionScope, Unit> {
    /**
     * The KeyboardActionScope is unused; the decision rests only on question and busy.
     */
    override fun invoke(actionScope: KeyboardActionScope) {
        // Both checks must pass. A question of "   " is blank and does nothing. A non-blank
        // question is dropped while busy is true, because the keyboard has no enabled flag to
        // block a second request.
        if (!question.value.isBlank() && !busy.value) askPanelRun(url, onPage, vm, busy, output, label, imageUri, scope, ctx, state, question, title, backend, "ask")
    }
}
