package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class RecentToggle(
    private val filter: MutableState<Radio.Filter>,
) : () -> Unit {
    /**
     * This mirrors FavouritesToggle, so at most one list filter is on.
     */
    override fun invoke() {
        // Toggling recent always turns the favourites filter off.
        filter.value = filter.value.copy(favouritesOnly = false, recentOnly = !filter.value.recentOnly)
    }
}
