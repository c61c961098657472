/*
 * Callback taking a track URI string: it flips that URI's favourite status, then reads back the
 * full favourites set and stores it in shared Compose state.
 */
package com.norletia.pro.music

import android.content.Context

import androidx.compose.runtime.MutableState

private class FavoriteToggleByUri(private val ctx: Context, private val favs: MutableState<Set<String>>) : (String) -> Unit {
    override fun invoke(u: String) {
        MusicFavorites.toggle(ctx, u)
        favs.value = MusicFavorites.all(ctx)
    }
}
