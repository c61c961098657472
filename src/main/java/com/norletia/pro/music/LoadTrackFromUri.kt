/*
 * Suspending lookup of one track from a URI; returns null whenever MusicLibrary.fromUri does.
 */
package com.norletia.pro.music

import android.content.Context
import android.net.Uri

private suspend fun loadTrackFromUri(ctx: Context, u: Uri): Track? = MusicLibrary.fromUri(ctx, u)
