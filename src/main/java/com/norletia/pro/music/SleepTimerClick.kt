/*
 * On click, sets the music sleep timer to m and shows a toast naming m as minutes.
 */
package com.norletia.pro.music

import android.content.Context

internal class SleepTimerClick(
    private val m: Int,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        MusicEngine.setSleepTimer(m)
        toolToast(ctx, "Music stops in $m min")
    }
}
