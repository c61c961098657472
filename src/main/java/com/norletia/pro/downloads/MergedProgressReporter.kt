package com.norletia.pro.downloads

/** Merge progress callback forwarded to [NorletiaDownloads.update]. */
internal class MergedProgressReporter(private val id: String) : (Int) -> Unit {
    /**
     * Sends each merge percent to the item with this id, unclamped.
     */
    override fun invoke(p: Int) { NorletiaDownloads.update(id, MergedProgressUpdate(p)) }
}
