/*
 * Waits for the job to end, then purges the item's leftovers; runCatching also absorbs
 * cancellation of the join, so the purge still runs.
 */
package com.norletia.pro.downloads

import android.content.Context
import kotlinx.coroutines.Job

internal suspend fun purgeItemAfterJoin(job: Job, ctx: Context, id: String, item: DlItem) {
    runCatching { job.join() }
    NorletiaDownloads.purgeLeftovers(ctx, id, item)
}
