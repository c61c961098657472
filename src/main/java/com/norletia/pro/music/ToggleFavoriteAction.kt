/*
 * Action-sheet callback that flips the track URI in MusicFavorites, ignores the returned state,
 * then dismisses.
 */
package com.norletia.pro.music

import android.content.Context

internal class ToggleFavoriteAction(
    private val ctx: Context, private val track: Track, private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        MusicFavorites.toggle(ctx, track.uri)
        onDismiss()
    }
}
