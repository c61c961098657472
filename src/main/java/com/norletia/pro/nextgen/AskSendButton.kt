/*
 * Draws the "Ask" text button and wires its click to an AskTextButtonClick built from the same
 * states. The button's enabled flag supplies the busy guard that the click handler lacks. Together
 * they apply the same two checks as AskKeyboardAction.
 */
package com.norletia.pro.nextgen

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

import kotlinx.coroutines.CoroutineScope

/** Send button, disabled while a request is running (@Composable). */
internal class AskSendButton(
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
) {
    /**
     * Reading busy.value during composition makes Compose recompose this button when busy changes,
     * which re-evaluates enabled.
     */
    @Composable
    operator fun invoke() {
        // A fresh AskTextButtonClick is built on each recomposition; it holds references to the
        // state holders, so it reads current values when clicked.
        TextButton(
            onClick = AskTextButtonClick(question, url, onPage, vm, busy, output, label, imageUri, scope, ctx, state, title, backend),
            enabled = !busy.value,
            content = { Text("Ask") }
        )
    }
}
