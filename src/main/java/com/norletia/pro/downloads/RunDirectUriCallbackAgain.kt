/*
 * Works like RunDirectUriCallback, but routes each value through RunDirectUriProgressAgain, which
 * gives the same result.
 */
package com.norletia.pro.downloads

internal class RunDirectUriCallbackAgain(private val item: DlItem) : (Int) -> Unit {
    override fun invoke(x: Int) {
        NorletiaDownloads.update(item.id, RunDirectUriProgressAgain(x))
    }
}
