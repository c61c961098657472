/*
 * Holds two volatile keep-alive flags for reads across threads: setActive sets active, stop sets
 * stopping and clears active, and wanted returns false.
 */
package com.norletia.pro.keepalive

import android.content.Context

object KeepAlive {
    private const val P = "norletia_keepalive"

    @Volatile var stopping = false
    @Volatile var active = false
    fun wanted(ctx: Context): Boolean = false
    fun setActive(ctx: Context, on: Boolean) { active = on }
    fun start(ctx: Context) {}
    fun stop(ctx: Context) { stopping = true; active = false }
    fun holdWake(ctx: Context, want: Boolean) {}
    fun releaseWake() {}
    fun startForTor(ctx: Context) {}
    fun scheduleRestart(ctx: Context) {}
}
