package com.norletia.pro.music

import android.content.Context

// ---- Track action sheet callbacks ----
internal class PlayNextAction(
    private val ctx: Context, private val track: Track, private val onDismiss: () -> Unit
) : () -> Unit { override fun invoke() { MusicEngine.playNext(ctx, track); onDismiss() } }
