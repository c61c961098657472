/*
 * Carries out one Ask panel action and reports through the shared busy, output and sourceLabel
 * states. "translate" hands off to the translate picker. "compare" tries a backend AI comparison
 * and falls back to checking the numbers that sources quote. Every other action builds an
 * AskContext and passes it to askPanelAsk. The translate and compare branches clear busy before
 * they finish, while the default branch leaves that to askPanelAsk.
 */
package com.norletia.pro.nextgen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.ai.AskContext
import com.norletia.pro.backend.NorletiaBackend
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleTranslatePicker
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// Runs one Ask panel action, branching by action.
// ─────────────────────────────────────────────────────────────────────────────
internal suspend fun runAskPanel(
    action: String,
    vm: BrowserViewModel,
    pageText: String,
    state: BrowserUiState,
    pageTitle: String,
    pageUrl: String,
    backend: Boolean,
    meta: JSONObject,
    busy: MutableState<Boolean>,
    output: MutableState<String>,
    question: MutableState<String>,
    sourceLabel: MutableState<String>,
    scope: CoroutineScope,
    ctx: Context,
) {
    // Unknown action strings are not rejected; they fall through to the generic Ask path.
    when (action) {
        "translate" -> {
            // No output is written here, so busy is cleared before the panel closes and the picker
            // takes over.
            busy.value = false
            NextGen.close()
            vm.toggleTranslatePicker(true)
        }
        "compare" -> {
            // With the backend, an AI comparison over the search results;
            // otherwise (or if that yields nothing) the numbers the sources
            // quote are checked for differences.
            if (pageText.isBlank()) {
                // A blank page ends Compare before any backend call or conflict check is made.
                busy.value = false
                output.value = "This page has no readable text."
                return
            }
            // The conflict check sees at most 40 results and 20000 characters of page text, but
            // the backend still receives the full pageText.
            val results = state.searchResults.take(40)
            val page = AResult(pageTitle.ifBlank { "This page" }, "page", pageTitle, pageUrl, pageText.take(20000))
            // The page goes first in the list so its numbers are checked against the results. With
            // no results, no conflict check runs.
            val conflicts = if (results.isEmpty()) emptyList() else CompareSources.conflicts(listOf(page) + results)
            if (backend) {
                val answer = withContext(Dispatchers.IO) {
                    try {
                        // Gives one "title: snippet" line per result, so two results produce two
                        // lines.
                        val groundth = results.joinToString("\n") { "${it.title}: ${it.snippet}" }
                        NorletiaBackend.pageAssist(
                            "compare",
                            question.value,
                            pageUrl,
                            pageTitle,
                            pageText,
                            state.languageCode,
                            groundth,
                        )
                    } catch (e: Exception) {
                        // Any exception becomes null, which sends Compare to the number fallback.
                        null
                    }
                }
                // A null or blank answer falls through to the fallback, which reuses the conflicts
                // computed above.
                if (!answer.isNullOrBlank()) {
                    busy.value = false
                    output.value = answer
                    sourceLabel.value = "AI answer — verify important facts"
                    return
                }
            }
            // Fallback: number conflicts between the page and the search results.
            busy.value = false
            // An attribute whose claims differ is shown as, for example, "• price: 10 (a) vs 12
            // (b)".
            output.value = if (results.isEmpty()) {
                "Nothing to compare yet — search the topic first, then Compare checks this page against those results."
            } else if (conflicts.isEmpty()) {
                "No differing numbers found between this page and your ${results.size} search results."
            } else {
                "Information differs between sources:\n" + conflicts.joinToString("\n") { c ->
                    "• ${c.attribute}: ${c.claims.joinToString(" vs ") { "${it.display} (${it.source})" }}"
                }
            }
            sourceLabel.value = "Compared numbers quoted by the sources (not AI)"
            return
        }
        else -> {
            // A missing "video" flag defaults to a page context. A missing or blank meta title
            // falls back to pageTitle.
            val kind = if (meta.optBoolean("video", false)) AskContext.Kind.VIDEO else AskContext.Kind.PAGE
            val askCtx = AskContext(
                kind = kind,
                title = meta.optString("title").ifBlank { pageTitle },
                url = pageUrl,
                text = pageText,
                channel = meta.optString("channel"),
                description = meta.optString("desc"),
            )
            // This branch leaves busy set; clearing it is up to askPanelAsk.
            askPanelAsk(scope, ctx, state, question, output, sourceLabel, busy, action, askCtx, pageText)
        }
    }
}
