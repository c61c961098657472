package com.norletia.pro.downloads

/** Marks a download item as failed because it couldn't be started, with [t] as the cause. */
internal class EnqueueFailure(private val t: Throwable) : (DlItem) -> DlItem {
    /**
     * Uses the exception's class name when the throwable has no message.
     */
    override fun invoke(it: DlItem): DlItem =
        it.copy(speedBps = 0, status = DlStatus.FAILED,
            error = "Couldn't start the download: ${t.message ?: t.javaClass.simpleName}")
}
