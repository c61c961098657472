/*
 * Binds a fixed set of panel inputs to Compose state holders so that a click starts the panel
 * request in "image" mode. The plain values are fixed when the object is built. The MutableState
 * holders are shared objects, so askPanelRun sees whatever values they hold when it runs.
 */
package com.norletia.pro.nextgen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

import kotlinx.coroutines.CoroutineScope

/** Runs the panel action in "image" mode. */
internal class AskImageRunAction(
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
     * Runs with no guard: unlike the ask handlers, this does not check whether the question is
     * blank or whether busy is set.
     */
    override fun invoke() {
        // Passes the states in askPanelRun's parameter order, with the literal mode "image" last.
        askPanelRun(url, onPage, vm, busy, output, label, imageUri, scope, ctx, state, question, title, backend, "image")
    }
}
