/*
 * Fetches remote search suggestions for a query in the UI state's language code.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.Suggest

internal class RemoteSuggestionLoader(
    private val ua: String,
    private val query: String,
    private val st: BrowserUiState,
) {
    suspend operator fun invoke(): List<Suggest.Remote> {
        // A ua that is empty or only whitespace selects the overload that takes no user agent.
        return if (ua.isNotBlank()) {
            Suggest.remoteRich(query, st.languageCode, ua)
        } else {
            Suggest.remoteRich(query, st.languageCode)
        }
    }
}
