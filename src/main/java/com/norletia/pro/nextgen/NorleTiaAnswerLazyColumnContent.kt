/*
 * Fills a LazyColumn with the answer conversation. It shows an intro hint when there are no
 * messages, then one Text row per message, then a trailing thinking row while busy is true.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.ai.AnswerMsg
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope

private class NorleTiaAnswerLazyColumnContent(
    private val msgs: SnapshotStateList<AnswerMsg>,
    private val onPage: Boolean,
    private val vm: BrowserViewModel,
    private val busy: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val digest: MutableState<String>,
    private val scope: CoroutineScope,
    private val title: String,
    private val url: String,
    private val isVideo: MutableState<Boolean>,
    private val ctx: Context,
    private val state: BrowserUiState,
    private val key: String,
    private val incognito: Boolean
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The hint depends on onPage: a page-aware prompt listing what can be asked, or a generic
        // follow-up prompt otherwise.
        if (msgs.isEmpty()) {
            lazyColumn.item {
                Text(
                    if (onPage) "Ask anything about this page — summarize, extract, outline, auto-click buttons, or paste a URL."
                    else "Ask a follow-up…"
                )
            }
        }
        // Each message is shown through its toString; no key is given, so rows are identified by
        // position.
        lazyColumn.itemsIndexed(msgs) { _, msg -> Text(msg.toString()) }
        if (busy.value) {
            lazyColumn.item {
                // When busy and the list is empty, this item draws nothing, so the intro hint
                // stays the only visible text.
                if (msgs.isNotEmpty()) Text("…thinking")
            }
        }
    }
}
