package com.norletia.pro.ui.components

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.search.Suggest

/** Sugestões remotas do motor, passadas por FloatingSearchOptions.suggestions. */
internal fun remoteSuggestions(t: String, state: BrowserUiState): List<String> =
    FloatingSearchOptions.suggestions(t, Suggest.remote(t, state.languageCode))
