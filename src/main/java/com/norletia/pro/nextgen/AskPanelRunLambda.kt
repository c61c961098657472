package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AskPanelRunLambda(
    private val metaRaw: String?,
    private val scope: CoroutineScope,
    private val action: String?,
    private val vm: BrowserViewModel,
    private val state: BrowserUiState,
    private val title: String?,
    private val url: String?,
    private val backend: Boolean,
    private val busy: MutableState<Boolean>,
    private val output: MutableState<String>,
    private val question: MutableState<String>,
    private val label: MutableState<String>,
    private val ctx: Context
) : Function1<String?, Unit> {
    override fun invoke(q: String?) {
        val qq = q.orEmpty()
        // A null or blank metaRaw becomes "{}", and malformed JSON falls back to an empty object,
        // so the later opt* reads see missing keys instead of throwing.
        val meta = runCatching { JSONObject(metaRaw?.takeIf { it.isNotBlank() } ?: "{}") }
            .getOrElse { JSONObject() }
        // The page text arrives as q; runAskPanel branches on the action (translate, compare, or
        // an AI request with the extractive fallback) and clears busy when it is done.
        scope.launch {
            runAskPanel(action.orEmpty(), vm, qq, state, title.orEmpty(), url.orEmpty(), backend, meta, busy, output, question, label, scope, ctx)
        }
    }
}
