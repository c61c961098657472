/*
 * Starts the saving-to-Downloads phase at zero percent, leaving the byte counts untouched.
 */
package com.norletia.pro.downloads

internal object RunDirectSavingStatus : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(phase = "Saving to Downloads", phasePct = 0)
}
