/*
 * Shares downloaded items, doing the file work on the caller's thread and posting every toast and
 * launch to the main handler. Above 40 files, it zips them into one attachment and sends it with a
 * quick launch or a chooser. If the zip can't be built or sent, the files go into batches of 40 in
 * NorletiaDownloads._shareQueue, and shareNextBatch sends the first.
 */
package com.norletia.pro.downloads

import android.content.Context
import android.content.Intent
import android.os.Handler
import com.norletia.pro.ui.Notices

internal fun startShare(ctx: Context, items: List<DlItem>, main: Handler, quick: Boolean) {
    val (files, skipped) = NorletiaDownloads.prepareShare(ctx, items)
    // A null zip means building it failed, which leads to batch sending.
    val zip = if (files.size > 40) NorletiaDownloads.zipForShare(ctx, files) else null
    if (zip != null) {
        main.post {
            if (skipped > 0) Notices.toast(ctx, "$skipped file(s) not finished / missing — skipped")
            val intent = NorletiaDownloads.buildShareIntent(listOf(zip to "application/zip"))
            val delivered = if (quick) {
                NorletiaDownloads.launchQuick(ctx, intent, "Send ${files.size} files (zip)")
            } else try {
                NorletiaDownloads.lastShareRoute = "chooser"
                val chooser = Intent.createChooser(intent, "Share ${files.size} files (zip)")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // This copies the clip data onto the chooser so the read-URI grant covers the
                // zip's URI.
                chooser.clipData = intent.clipData
                ctx.startActivity(chooser); true
            } catch (_: Throwable) { false }
            if (delivered) Notices.toast(ctx, "All ${files.size} files in one zip")
            else {
                // zip delivery refused — fall back to batches.
                Notices.toast(ctx, "Zip share failed — sending in batches")
                // For example, 95 files become batches of 40, 40 and 15, starting at index 0.
                NorletiaDownloads._shareQueue.value = NorletiaDownloads.ShareQueue(
                    files.chunked(40), 0, files.size, quick, skipped)
                NorletiaDownloads.shareNextBatch(ctx)
            }
        }
        // The return keeps the batch path below from also running.
        return
    }
    if (files.size > 40) main.post { Notices.toast(ctx, "Couldn't build zip (space?) — sending in batches") }
    main.post {
        // The return@post leaves only this posted block, so no queue is stored.
        if (files.isEmpty()) { Notices.toast(ctx, "File not found — can't share"); return@post }
        NorletiaDownloads._shareQueue.value = NorletiaDownloads.ShareQueue(files.chunked(40), 0, files.size, quick, skipped)
        if (skipped > 0) Notices.toast(ctx, "$skipped file(s) not finished / missing — skipped")
        NorletiaDownloads.shareNextBatch(ctx)
    }
}
