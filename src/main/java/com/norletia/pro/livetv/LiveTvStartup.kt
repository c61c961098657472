/*
 * Startup loads Live TV preferences first, then initialises and schedules LiveCheck.
 */
package com.norletia.pro.livetv

import android.content.Context

internal fun startLiveTv(ctx: Context) {
        LiveTv.initPrefs(ctx); LiveCheck.init(ctx.applicationContext); LiveCheck.schedule(ctx)
    }
