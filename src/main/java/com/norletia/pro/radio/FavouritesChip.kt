/*
 * Shows the favourites chip, selected while favouritesOnly is on; a tap runs a FavouritesToggle
 * kept across recompositions, which flips that flag and clears recentOnly.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FavouritesChip(
    private val filter: MutableState<Radio.Filter>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val favouritesOnly = filter.value.favouritesOnly
        Chip("★ Favourites", favouritesOnly, remember { FavouritesToggle(filter) })
    }
}
