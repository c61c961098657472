package com.norletia.pro.music

import android.content.Context

/** Play counts and last-played times per track, kept in prefs for the Mixes pane. */
object MusicStats {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("norletia_music_stats", Context.MODE_PRIVATE)

    /** Counts one play of [mediaId] and stamps it as played now. */
    fun record(ctx: Context, mediaId: String) {
        if (mediaId.isBlank()) return
        val p = prefs(ctx)
        p.edit()
            .putInt("c_$mediaId", p.getInt("c_$mediaId", 0) + 1)
            .putLong("t_$mediaId", System.currentTimeMillis())
            .apply()
    }

    fun counts(ctx: Context): Map<String, Int> =
        prefs(ctx).all.filterKeys { it.startsWith("c_") }
            .mapNotNull { (k, v) -> (v as? Int)?.let { k.removePrefix("c_") to it } }.toMap()

    fun lastPlayed(ctx: Context): Map<String, Long> =
        prefs(ctx).all.filterKeys { it.startsWith("t_") }
            .mapNotNull { (k, v) -> (v as? Long)?.let { k.removePrefix("t_") to it } }.toMap()
}
