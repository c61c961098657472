/*
 * Returns a history entry's mailbox address, so entries with equal addresses map to the same
 * string.
 */
package com.norletia.pro.tempmail

internal object HistoryAddressSelector : (TempMailUi.Hist) -> String {
    override fun invoke(hist: TempMailUi.Hist): String = hist.box.address
}
