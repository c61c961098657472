package com.norletia.pro.browser

import com.norletia.pro.search.NorletiaSearch
import kotlinx.coroutines.flow.update

/** AI chat turn: appends a short reply line and stores the ranked results. */
private suspend fun BrowserViewModel.sendAiChatMessage(query: String) {
    val results = NorletiaSearch.smartAiResults(query, 200)
    // One update sets both fields, so the reply's count always matches the stored results.
    _state.update {
        it.copy(
            aiChatMessages = it.aiChatMessages + (false to "Updated — ${results.size} relevant results. Tap any to open."),
            aiSmartResults = results
        )
    }
}
