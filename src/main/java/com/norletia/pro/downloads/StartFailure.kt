package com.norletia.pro.downloads

/** Mark an item as failed when its download couldn't be started. */
internal class StartFailure(private val t: Throwable) : (DlItem) -> DlItem {
    /**
     * Falls back to the exception's class name when the message is null, so the error text is
     * never blank.
     */
    override fun invoke(q: DlItem): DlItem = q.copy(
        speedBps = 0L,
        status = DlStatus.FAILED,
        error = "Couldn't start the download: ${t.message ?: t.javaClass.simpleName}"
    )
}
