package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class FavouritesToggle(
    private val filter: MutableState<Radio.Filter>,
) : () -> Unit {
    /**
     * Keeps the two list filters exclusive, and copy carries over every other filter field.
     */
    override fun invoke() {
        // Toggling favourites always turns the recent filter off.
        filter.value = filter.value.copy(favouritesOnly = !filter.value.favouritesOnly, recentOnly = false)
    }
}
