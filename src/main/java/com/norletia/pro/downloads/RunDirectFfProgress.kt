/*
 * Sets the item's phase to audio extraction, with phasePct set to the given value.
 */
package com.norletia.pro.downloads

internal class RunDirectFfProgress(private val p: Int) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(phase = "Extracting audio", phasePct = p)
}
