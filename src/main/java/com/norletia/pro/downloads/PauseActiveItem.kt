/*
 * Running or queued items become paused, with speed zeroed and stage fields cleared; every other
 * status passes through unchanged.
 */
package com.norletia.pro.downloads

object PauseActiveItem : (DlItem) -> DlItem { override fun invoke(it: DlItem) =
    if (it.status == DlStatus.RUNNING || it.status == DlStatus.QUEUED) it.copy(speedBps = 0L, status = DlStatus.PAUSED, phase = "", phasePct = -1) else it }
