/*
 * Turns an Enqueue plan into a NorletiaDownloads job, bound to one context and request.
 */
package com.norletia.pro.downloads

import android.content.Context

import java.io.File

internal class StartOnceEnqueue(private val ctx: Context, private val req: DownloadPrompt.Request) :
    (DownloadPrompt.Plan.Enqueue, String, String) -> Unit {
    override fun invoke(p: DownloadPrompt.Plan.Enqueue, base: String, alts: String) {
        // Local plans hand over the file at localPath, named from base plus extension.
        if (p.kind == "local") {
            // A blank extension falls back to bin, so "clip" becomes "clip.bin", never "clip.".
            val ext = p.ext.ifBlank { "bin" }
            NorletiaDownloads.enqueueLocal(ctx, File(p.localPath), "$base.$ext", p.mime, req.pageUrl)
        } else {
            val ext = p.ext.ifBlank { "bin" }
            // A generic binary MIME is used when the plan gives none.
            val mime = p.mime.ifBlank { "application/octet-stream" }
            // Remote plans send the request's referer, or its page URL when absent, plus
            // alternates.
            NorletiaDownloads.enqueue(
                ctx, p.url, base, ext, mime, p.kind,
                referer = req.referer ?: req.pageUrl, userAgent = req.userAgent,
                audioUrl = p.audioUrl, altCandidates = alts,
            )
        }
    }
}
