/*
 * Moves an item into the saving phase and restarts phase progress at 0%.
 */
package com.norletia.pro.downloads

internal object SavingToDownloads : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(phase = "Saving to Downloads", phasePct = 0)
}
