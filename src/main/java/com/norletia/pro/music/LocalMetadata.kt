package com.norletia.pro.music

import android.content.Context

/** Fills in missing covers from the network cover search. */
object LocalMetadata {
    /** Fetches a cover for each track without one; returns the tracks still missing a cover. */
    fun heal(ctx: Context, lib: List<Track>): List<Track> =
        LibraryCare.missingCovers(ctx, lib)
            .filter { LibraryCare.fetchCover(ctx, it) == null }
}
