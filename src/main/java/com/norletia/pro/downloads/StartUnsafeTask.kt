package com.norletia.pro.downloads

import android.content.Context
import java.util.concurrent.CancellationException

// Runs one download by id: the transfer with its retries, then the blocked or
// failure handling. The job is always unregistered and the list persisted.
internal class StartUnsafeTask(private val ctx: Context, private val id: String) {

    suspend fun run() {
        val first = findItem() ?: return
        try {
            if (!transfer(first)) return
            // Local items skip the check for a usable file.
            if (first.kind == "local") return
            // Re-reads the item so the check sees its state after the transfer, not the snapshot
            // taken before it.
            DlRetry.requireNonEmpty(findItem())
        } catch (e: CancellationException) {
            // Cancellation ends the task quietly; the finally still cleans up.
        } catch (e: VirusBlocked) {
            blockedPath(e)
        } catch (t: Throwable) {
            fallback(t)
        } finally {
            finish()
        }
    }

    private fun findItem(): DlItem? =
        NorletiaDownloads._items.value.firstOrNull { it.id == id }

    private fun finish() {
        NorletiaDownloads.jobs.remove(id)
        NorletiaDownloads.persist()
    }

    // Runs the transfer; a refused link is retried on a fresher captured URL at
    // most twice. Returns false if the item is no longer in the list.
    private suspend fun transfer(first: DlItem): Boolean {
        var cur = first
        var relearnAttempt = 0
        var lastError: Throwable? = null
        while (true) {
            if (lastError != null) {
                val e = lastError
                // Cancellation is never retried.
                if (e is CancellationException) throw e
                val refused = DlRetry.isRefused(e.message)
                // Only a refused link is looked up for a newer captured URL; if it
                // is still refused after the retries it fails with the refused message.
                val fresher = if (refused) CapturedHeaders.fresherUrl(cur.url) else null
                // relearnAttempt 0 and 1 allow a retry, so a refused link is dispatched at most
                // three times in all.
                if (refused && fresher != null && relearnAttempt < 2) {
                    NorletiaDownloads.update(id) { it.copy(url = fresher, status = DlStatus.RUNNING, error = null) }
                    relearnAttempt++
                    lastError = null
                    continue
                }
                // A non-refused error is rethrown unchanged, so a VirusBlocked from dispatch still
                // reaches blockedPath in run.
                throw if (refused) IllegalStateException(DlRetry.refusedMessage(e.message)) else e
            }
            // Re-read on every attempt so a retry uses the URL just written by update.
            cur = findItem() ?: return false
            try {
                dispatch(cur)
                return true
            } catch (e: Throwable) {
                lastError = e
            }
        }
    }

    // Route to the right transfer engine for the item's kind.
    private suspend fun dispatch(cur: DlItem) {
        // Any unrecognised kind goes to runDirect.
        when (cur.kind) {
            "av" -> NorletiaDownloads.runAv(ctx, cur)
            "hls" -> NorletiaDownloads.runHls(ctx, cur)
            "dash" -> NorletiaDownloads.runDash(ctx, cur)
            "local" -> NorletiaDownloads.runLocal(ctx, cur)
            else -> NorletiaDownloads.runDirect(ctx, cur)
        }
    }

    // The file was blocked: remove its partial files and mark the item failed.
    private suspend fun blockedPath(blocked: VirusBlocked) {
        NorletiaDownloads.cleanupPartials(id)
        NorletiaDownloads.update(id) { it.copy(status = DlStatus.FAILED, error = blocked.errorMsg()) }
    }

    // Last resort: try the fallback; if it isn't taken, mark the item failed.
    private suspend fun fallback(e: Throwable) {
        if (!NorletiaDownloads.fallBack(ctx, id, e)) {
            NorletiaDownloads.update(id) {
                // A null message falls back to "download failed" before it is made friendly.
                it.copy(status = DlStatus.FAILED, error = DlRetry.friendlyError(e.message ?: "download failed"))
            }
        }
    }
}
