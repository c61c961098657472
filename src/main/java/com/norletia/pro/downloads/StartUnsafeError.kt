package com.norletia.pro.downloads

/** Network/source failure → failed, with an explained message. */
internal class StartUnsafeError(private val t: Throwable) : (DlItem) -> DlItem {
    /**
     * Same reset as the blocked case, but alts is kept. explain gets the message or class
     * name.
     */
    override fun invoke(q: DlItem) = q.copy(speedBps = 0L, status = DlStatus.FAILED,
        error = DirectTransfer.explain(t.message ?: t.javaClass.simpleName),
        phase = "", phasePct = -1)
}
