package com.norletia.pro.radio

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stations list of the `LazyColumn` in RadioScreen: one StationRow per station,
 * marked as playing when its URL is the current one and as favourite when its id is in [favs].
 */
private class RadioStationsContent(
    private val list: List<Radio.Station>,
    private val nowUrl: String,
    private val favs: State<List<Radio.Station>>,
    private val ctx: Context,
    private val scope: CoroutineScope,
) : (LazyListScope) -> Unit {
    override fun invoke(LazyColumn: LazyListScope) {
        // Station ids are the item keys, so they must be unique within list; Compose rejects
        // duplicate keys.
        LazyColumn.items(list.size, key = { i -> list[i].id }, contentType = { _ -> null }) { i ->
            val s = list[i]
            // Playing is matched by URL, so stations sharing a URL all show as playing; favourites
            // are matched by id.
            StationRow(s, playing = s.url == nowUrl, fav = favs.value.any { it.id == s.id },
                onFav = { Radio.toggleFavourite(ctx, s) },
                onPlay = { scope.launch { Radio.play(ctx, s, list) } })
        }
    }
}
