/*
 * Handles the send button's click by starting an "ask" request through askPanelRun when the
 * question holds any non-whitespace text.
 */
package com.norletia.pro.nextgen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

import kotlinx.coroutines.CoroutineScope

/** Send button click: asks when the question isn't blank. */
internal class AskTextButtonClick(
    private val question: MutableState<String>,
    private val url: String,
    private val onPage: Boolean,
    private val vm: BrowserViewModel,
    private val busy: MutableState<Boolean>,
    private val output: MutableState<String>,
    private val label: MutableState<String>,
    private val imageUri: MutableState<String?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val state: BrowserUiState,
    private val title: String,
    private val backend: Boolean,
) : Function0<Unit> {
    /**
     * Busy is not checked here. AskSendButton disables the button while busy.value is true, which
     * keeps the click from firing during that time.
     */
    override fun invoke() {
        // For example, a question of "" or "\n " is ignored, while "why?" starts the request.
        if (!question.value.isBlank()) askPanelRun(url, onPage, vm, busy, output, label, imageUri, scope, ctx, state, question, title, backend, "ask")
    }
}
