/*
 * Callback that sends the next batch of the share queue using the given context.
 */
package com.norletia.pro.settings

import android.content.Context
import com.norletia.pro.downloads.NorletiaDownloads

private class ShareNextBatchAction(private val ctx: Context) : () -> Unit {
    override fun invoke() { NorletiaDownloads.shareNextBatch(ctx) }
}
