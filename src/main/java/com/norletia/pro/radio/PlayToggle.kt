/*
 * Click handler that passes its Context to MusicEngine.toggle on each call.
 */
package com.norletia.pro.radio

import android.content.Context
import com.norletia.pro.music.MusicEngine

internal class PlayToggle(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        MusicEngine.toggle(ctx)
    }
}
