/*
 * Starts a panel request in a mode chosen by the caller, so the same wiring works for any mode
 * string. The mode is passed through to askPanelRun unchecked.
 */
package com.norletia.pro.nextgen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

import kotlinx.coroutines.CoroutineScope

/** Runs the panel action in the given mode. */
internal class AskModeAction(
    private val mode: String,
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
    private val question: MutableState<String>,
    private val title: String,
    private val backend: Boolean,
) : Function0<Unit> {
    /**
     * Like AskImageRunAction, this checks neither the question text nor busy before running.
     */
    override fun invoke() {
        // The mode goes last; with mode set to "image", this call matches AskImageRunAction's
        // exactly.
        askPanelRun(url, onPage, vm, busy, output, label, imageUri, scope, ctx, state, question, title, backend, mode)
    }
}
