/*
 * Keeps favorite track URIs as one string set under "fav" in private shared preferences.
 */
package com.norletia.pro.music

import android.content.Context

/**
 * Favorite track URIs, stored in shared preferences.
 */
object MusicFavorites {
    private const val PREFS_NAME = "norletia_music"

    fun all(ctx: Context): Set<String> {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet("fav", emptySet()) ?: emptySet()
    }

    fun toggle(ctx: Context, uri: String): Boolean {
        // A copy is edited and written back whole, because the set returned by getStringSet must
        // not be modified in place.
        val favorites = all(ctx).toMutableSet()
        val isNewFavorite = if (uri in favorites) {
            favorites.remove(uri)
            false
        } else {
            favorites.add(uri)
            true
        }
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet("fav", favorites)
            .apply()
        // Returns true when the URI was just added and false when it was removed.
        return isNewFavorite
    }
}
