package com.norletia.pro.downloads

/** Pause an item while Wi-Fi-only mode waits for Wi-Fi. */
internal object StartUnsafeWaiting : (DlItem) -> DlItem {
    /**
     * The item is paused rather than failed, and its speed is zeroed while it waits.
     */
    override fun invoke(q: DlItem) = q.copy(speedBps = 0L, status = DlStatus.PAUSED,
        error = "Waiting for Wi-Fi (Settings → Downloads → Wi-Fi only)")
}
