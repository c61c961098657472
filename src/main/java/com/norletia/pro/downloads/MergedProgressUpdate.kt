package com.norletia.pro.downloads

internal class MergedProgressUpdate(private val percent: Int) : (DlItem) -> DlItem {
    /**
     * Overwrites phasePct with the given value and applies no range check.
     */
    override fun invoke(it: DlItem): DlItem = it.copy(phasePct = percent)
}
