/*
 * Shows the compare-sources card as one lazy-list item for the given conflicts. The card's url
 * callback is a NavigateToFromConflict, so picking a url calls the view model's navigateTo.
 */
package com.norletia.pro.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.CompareSources

class CompareSourcesItem(
    private val conflicts: List<CompareSources.Conflict>,
    private val vm: BrowserViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CompareSourcesCard(
            conflicts,
            NavigateToFromConflict(vm),
        )
    }
}
