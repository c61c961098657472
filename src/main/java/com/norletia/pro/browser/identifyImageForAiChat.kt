package com.norletia.pro.browser

import com.norletia.pro.search.NorletiaSearch

import kotlinx.coroutines.flow.update

/** Looks up web results for [subject] and adds them, with a result-count message, to the AI chat. */
private fun identifyImageForAiChat(model: BrowserViewModel, subject: String) {
    val results = NorletiaSearch.smartAiResults(subject, 120)
    // The message is added with flag false; earlier sources are replaced by these results.
    model._state.update { it.copy(
        aiChatMessages = it.aiChatMessages + (false to "${results.size} web results for “$subject”."),
        aiSmartResults = results,
    ) }
}
