package com.norletia.pro.downloads

/** Save progress callback forwarded to [NorletiaDownloads.update]. */
internal class UriProgressReporter(private val id: String) : (Int) -> Unit {
    /**
     * Sends each save percent to the item with this id, unclamped.
     */
    override fun invoke(p: Int) { NorletiaDownloads.update(id, UriProgressUpdate(p)) }
}
