/*
 * Delegates one start attempt for option index i to DownloadPrompt.startOnce.
 */
package com.norletia.pro.downloads

import android.content.Context

suspend fun realStartOnce(ctx: Context, request: DownloadPrompt.Request, i: Int, name: String): DownloadPrompt.Outcome =
    DownloadPrompt.startOnce(ctx, request, i, name)
