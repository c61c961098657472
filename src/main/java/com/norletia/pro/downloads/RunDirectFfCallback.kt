/*
 * Turns each integer progress value into an audio-extraction progress update for the item's id.
 */
package com.norletia.pro.downloads

internal class RunDirectFfCallback(private val item: DlItem) : (Int) -> Unit {
    override fun invoke(x: Int) {
        NorletiaDownloads.update(item.id, RunDirectFfProgress(x))
    }
}
