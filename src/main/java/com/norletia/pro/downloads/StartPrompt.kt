package com.norletia.pro.downloads

import android.content.Context

/** Starts the real download prompt for [req] in [ctx]. */
internal suspend fun startPrompt(
    ctx: Context, req: DownloadPrompt.Request, quality: Int, format: String
): DownloadPrompt.Outcome = DownloadPrompt.startReal(ctx, req, quality, format)
