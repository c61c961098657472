package com.norletia.pro.downloads

/**
 * A download blocked by the Download Safety Check → failed, stopped by "#system".
 */
internal class StartUnsafeBlocked(private val v: VirusBlocked) : (DlItem) -> DlItem {
    /**
     * Clears phase and sets phasePct to -1. The message falls back when v has none.
     */
    override fun invoke(q: DlItem) = q.copy(speedBps = 0L, status = DlStatus.FAILED,
        error = v.message ?: "Blocked by Download Safety Check",
        phase = "", phasePct = -1, alts = "#system")
}
