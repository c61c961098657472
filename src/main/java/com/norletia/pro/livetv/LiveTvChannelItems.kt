/*
 * Supplies a lazy list with one row per channel, marking each row as a favourite when the
 * channel's id is in the shared favourites set, and giving each row favourite and play actions
 * bound to that channel.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.State

internal class LiveTvChannelItems(
    private val list: List<LiveTv.Channel>,
    private val load: LiveTv.Load,
    private val favsState: State<Set<String>>,
    private val ctx: android.content.Context,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyListScope: androidx.compose.foundation.lazy.LazyListScope) {
        // Key and content type are resolved from the channel at each list position.
        lazyListScope.items(
            count = list.size,
            key = { i -> ChannelIdSelector(list[i]) },
            contentType = { i -> ItemsDefaultKey(list[i]) }
        ) { i ->
            val it = list[i]
            // The index comes from the load state, which must be Ready when rows are composed;
            // reading favsState inside each item makes rows recompose when the set changes.
            ChannelRow(
                c = it,
                idx = (load as LiveTv.Load.Ready).index,
                fav = favsState.value.contains(it.id),
                onFav = FavouriteToggle(ctx, it),
                onPlay = PlayChannel(ctx, it),
            )
        }
    }
}
