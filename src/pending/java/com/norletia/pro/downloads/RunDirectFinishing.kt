package com.norletia.pro.downloads

internal class RunDirectFinishing(private val have: Long) : (DlItem) -> DlItem {
    /**
     * Sets file size and bytes done to have, and clears speed.
     */
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            fileSize = have, bytesDone = have, speed = 0L,
            detail = "Finishing…", progress = -1
        )
}
