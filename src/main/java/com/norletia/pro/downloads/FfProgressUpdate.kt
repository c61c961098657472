/*
 * Replaces phasePct with the given percent and leaves every other field unchanged.
 */
package com.norletia.pro.downloads

internal class FfProgressUpdate(private val percent: Int) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem = it.copy(phasePct = percent)
}
