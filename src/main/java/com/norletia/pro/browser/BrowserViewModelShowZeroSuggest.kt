/*
 * Computes zero-suggest rows on a background dispatcher, then publishes them while clearing the
 * typed address and its inline completion.
 */
package com.norletia.pro.browser

import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Empty omnibox: personal rows merged above history-based zero-suggest rows; nothing in incognito. */
internal suspend fun BrowserViewModel.showZeroSuggest(incognito: Boolean, st: BrowserUiState) {
    val rows = if (incognito) emptyList() else withContext(Dispatchers.Default) {
        PersonalSuggest.mergeAbove(PersonalSuggest.emptyRows(false), Suggest.zeroSuggest(st.historyPairs()))
    }
    // A single atomic update, so observers never see the new rows next to old address text.
    _state.update { it.copy(suggestions = rows, addressText = "", inlineSuffix = "") }
}
