/*
 * Sets the saving-to-Downloads phase with phasePct at zero; the result matches
 * RunDirectSavingStatus.
 */
package com.norletia.pro.downloads

internal object RunDirectSavingAgain : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(phase = "Saving to Downloads", phasePct = 0)
}
