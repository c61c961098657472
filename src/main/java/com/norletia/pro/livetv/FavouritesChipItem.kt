/*
 * Favourites chip that flips favouritesOnly on the shared filter; the chip shows as selected while
 * that flag is set.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FavouritesChipItem(private val filter: MutableState<LiveTv.Filter>) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        Chip("★ Favourites", filter.value.favouritesOnly, { filter.value = filter.value.copy(favouritesOnly = !filter.value.favouritesOnly) })
    }
}
