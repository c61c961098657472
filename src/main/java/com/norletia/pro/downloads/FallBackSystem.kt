package com.norletia.pro.downloads

internal class FallBackSystem(private val why: String) : (DlItem) -> DlItem {
    /**
     * Status is FAILED while alts "#system" records the handover described in the message.
     */
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            speedBps = 0L,
            status = DlStatus.FAILED,
            error = "Finch downloader failed ($why). " +
                "Android's download manager is downloading it instead — see the " +
                "notification / System Downloads.",
            alts = "#system",
            phase = "", phasePct = -1,
        )
}
