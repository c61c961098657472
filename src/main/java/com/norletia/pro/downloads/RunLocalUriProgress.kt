/*
 * Replaces only phasePct, keeping the phase text and byte counts as they were.
 */
package com.norletia.pro.downloads

internal class RunLocalUriProgress(private val p: Int) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem = it.copy(phasePct = p)
}
