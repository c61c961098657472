/*
 * Composable that renders the row for items[i]: it works out the current and favourite flags from
 * shared state and gives TrackRow three callbacks.
 */
package com.norletia.pro.music

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.TrackListItem(
    i: Int,
    items: List<Track>,
    st: State<MusicEngine.State>,
    favs: MutableState<Set<String>>,
    ctx: Context,
    actionsFor: MutableState<Track?>,
    list: List<Track>,
) {
    val t = items[i]
    // Track URIs are non-null, so with no current track this is false.
    val isCur = st.value.current?.uri == t.uri
    val isFav = favs.value.contains(t.uri)
    val onToggleFav = ToggleFavorite(ctx, t, favs)
    // Only the long-press callback is remembered, keyed on the track; the other two are rebuilt on
    // each composition.
    val onLong = remember(t) { OpenActions(t, actionsFor) }
    // Playback starts at position i of list, while the row shows items[i].
    val onClick = PlayFromQueue(ctx, list, i)
    TrackRow(t, isCur, isFav, onToggleFav, onLong, onClick)
}
