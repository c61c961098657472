/*
 * Suspending library load whose tracks are passed through LibraryCare.withCovers, returning that
 * result.
 */
package com.norletia.pro.music

import android.content.Context

private suspend fun loadLibrary(ctx: Context): List<Track> =
    LibraryCare.withCovers(ctx, MusicLibrary.load(ctx))
