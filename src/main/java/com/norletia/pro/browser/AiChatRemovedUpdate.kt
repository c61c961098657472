package com.norletia.pro.browser

import kotlinx.coroutines.flow.update

/**
 * Appends a message about the smart AI results for [query] to the chat and stores those results.
 */
private class AiChatRemovedUpdate(
    private val query: String,
    private val model: BrowserViewModel,
) {
    operator fun invoke(): Unit {
        val extra =
            com.norletia.pro.search.NorletiaSearch.smartAiResults(query, 300)
        // Message and results are set in one state update. The count in the message always matches
        // the stored items, which replace earlier ones.
        model._state.update {
            it.copy(
                aiChatMessages =
                    it.aiChatMessages +
                        (false to
                            "Here are ${extra.size} smart results for “$query”. " +
                            "Ask a follow-up or attach an image."),
                aiSmartResults = extra,
            )
        }
    }
}
