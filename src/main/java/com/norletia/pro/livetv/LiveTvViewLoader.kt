/*
 * Builds the displayed Live TV view from the index's channels and the filter, passing the current
 * favourites, recents and LiveCheck status lookups.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.State

internal fun loadLiveTvView(
        index: LiveTv.Index,
        filter: LiveTv.Filter,
        favs: State<Set<String>>,
        recents: State<List<String>>,
    ): LiveTv.View = LiveTv.view(
        index.channels, filter, index, favs.value, recents.value, LiveCheck::isGood, LiveCheck::isPending,
    )
