package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
        scope.launch {
            busy.value = true
            output.value = ""
            question.value = qq
            label.value = when (action) {
                "summarize" -> "Summary"
                "define_word" -> "Definition"
                "reading_mode" -> "Reading mode — key points"
                "why_link" -> "Why this link?"
                "chat" -> "Chat"
                else -> "Explanation"
            }
            // The backend calls run on the IO dispatcher. The state writes before and after this
            // block stay on the scope's own dispatcher.
            val result = withContext(Dispatchers.IO) {
                when {
                    // Only chat with the backend sends the earlier thread. Without the backend,
                    // only the current question is asked.
                    action == "chat" && backend -> {
                        val arr = org.json.JSONArray().apply {
                            meta.optJSONArray("thread")?.let {
                                for (i in 0 until it.length()) {
                                    // Thread entries that are not JSON objects are skipped.
                                    put(it.optJSONObject(i) ?: continue)
                                }
                            }
                            // The new question is appended last, after all earlier turns.
                            put(JSONObject().put("role", "user").put("content", qq))
                        }
                        AskBackend.assistant(vm.settings, state.prefs, title, url, qq, arr)
                    }
                    action == "chat" -> AskNorletia.askWebpageChat(vm.settings, state.prefs, title, url, qq)
                    action == "summarize" -> AskNorletia.summarizePage(vm.settings, state.prefs, title, url)
                    action == "reading_mode" -> AskNorletia.readingKeyPoints(vm.settings, state.prefs, title, url)
                    // If URL cleaning fails, its failure is passed through and whyThisResult is
                    // never called.
                    action == "why_link" -> AskNorletia.cleanTrackingUrl(vm.settings, state.prefs, meta.optString("url").orEmpty())
                        .fold(onSuccess = { cleaned ->
                            val why = AskNorletia.whyThisResult(vm.settings, state.prefs, title, cleaned)
                            Result.success("Clean URL:\n$cleaned\n\n$why")
                        }, onFailure = { Result.failure(it) })
                    action == "define_word" -> AskNorletia.extractAndDefine(vm.settings, state.prefs, meta.optString("selection").orEmpty())
                    else -> Result.failure(IllegalStateException("Unknown action"))
                }
            }
            // Any failed Result is shown as "Error: …" text. busy is cleared only after output is
            // set.
            output.value = result.getOrElse { "Error: ${it.message}" }
            busy.value = false
        }
    }
}
