package com.norletia.pro.downloads

/** Progress callback forwarded to [NorletiaDownloads.update]. */
internal class FfProgressReporter(private val id: String) : (Int) -> Unit {
    /**
     * Sends each reported percent to the item with this id, unclamped.
     */
    override fun invoke(p: Int) { NorletiaDownloads.update(id, FfProgressUpdate(p)) }
}
