package com.norletia.pro.downloads

/** Mark the item RUNNING and clear its error. */
internal object StartUnsafeRunning : (DlItem) -> DlItem {
    /**
     * Clears any earlier error, such as the Wi-Fi wait or fresh-link note. Speed is left as is.
     */
    override fun invoke(q: DlItem) = q.copy(status = DlStatus.RUNNING, error = null)
}
