/*
 * Moves a failed item to the next source in f and queues it again with progress reset. The
 * remaining alternatives are stored from rest.
 */
package com.norletia.pro.downloads

/**
 * f needs at least three entries (kind, URL, audio URL), or indexing throws.
 */
internal class FallBackSource(
    private val f: List<String>,
    private val why: String,
    private val ext: String,
    private val rest: String,
) : (DlItem) -> DlItem {
    /**
     * Example: fileName "clip.webm" with a blank ext becomes "clip.mp4", and a blank f[0] gives
     * kind "direct".
     */
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            url = f[1],
            audioUrl = f[2],
            fileName = "${it.fileName.substringBeforeLast('.')}.${ext.ifBlank { "mp4" }}",
            totalBytes = -1L, downloadedBytes = 0L, speedBps = 0L,
            status = DlStatus.QUEUED,
            error = "First source failed ($why) — trying the next one…",
            kind = f[0].ifBlank { "direct" },
            segDone = 0, segTotal = 0,
            alts = rest,
            phase = "", phasePct = -1,
        )
}
