package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.State

// Remembers the "always" choice for the current site's origin.
private class WebMusicAlwaysToggle(private val ctx: Context, private val ui: State<WebMusicPro.Ui>) : (Boolean) -> Unit {
    /**
     * Reads host at call time; the key always uses https and a trailing slash.
     */
    override fun invoke(c: Boolean) { WebMusicPro.setAlways(ctx, "https://${ui.value.host}/", c) }
}
