package com.norletia.pro.nextgen

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.SearchSession
import com.norletia.pro.search.engine.SearchTab

/** First page of research results across configured providers: up to 40 with a title or snippet, empty on failure. */
internal suspend fun fetchResearchResults(q: String, state: BrowserUiState): List<AResult> = try {
    val plain = SearchSession(q, SearchTab.ALL, state.providerKeys,
        state.newsLangs.firstOrNull() ?: "", state.newsRegions.firstOrNull() ?: "")
    plain.nextPage().filter { it.snippet.isNotBlank() || it.title.isNotBlank() }.take(40)
} catch (_: Throwable) { emptyList() }
