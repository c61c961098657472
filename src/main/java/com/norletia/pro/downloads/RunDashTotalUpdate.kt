/*
 * Resets the item's finished segment count to zero and sets its segment total.
 */
package com.norletia.pro.downloads

internal class RunDashTotalUpdate(private val total: Int) :
    (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            segDone = 0,
            segTotal = total
        )
}
