package com.norletia.pro.browser

import com.norletia.pro.search.NorletiaSearch
import com.norletia.pro.search.QueryTranslit

/**
 * Try [QueryTranslit] for the state's language and fall back to
 * [NorletiaSearch.translateQuery] when it gives nothing. Returns [input]
 * when neither produced a non-blank result.
 */
internal fun translateForSearch(
    input: String,
    state: BrowserUiState,
): String {
    // A throwing translator counts as no result, since runCatching turns exceptions into null.
    val translit = runCatching {
        QueryTranslit.toLanguage(input, state.languageCode)?.text
    }.getOrNull()
    // Only a null transliteration falls through; a blank one skips translateQuery and input is
    // returned.
    val translated = translit ?: runCatching {
        NorletiaSearch.translateQuery(input, state.languageCode)
    }.getOrNull()
    return if (translated.isNullOrBlank()) input else translated
}
