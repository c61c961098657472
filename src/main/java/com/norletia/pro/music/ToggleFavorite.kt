/*
 * Callback bound to one track: it toggles that track's URI in MusicFavorites and then refreshes
 * the shared favourites set.
 */
package com.norletia.pro.music

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ToggleFavorite(
    private val ctx: Context,
    private val track: Track,
    private val favs: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        MusicFavorites.toggle(ctx, track.uri)
        // The set is read back after the toggle, so state matches what MusicFavorites now holds.
        favs.value = MusicFavorites.all(ctx)
    }
}
