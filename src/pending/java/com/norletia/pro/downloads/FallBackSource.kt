package com.norletia.pro.downloads

/**
 * f needs at least three entries (sidecar, URL, headers), or indexing throws.
 */
internal class FallBackSource(
    private val f: List<String>,
    private val why: String,
    private val ext: String,
    private val rest: String,
) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(
            sourceUrl = f[1],
            headers = f[2],
            fileName = "${it.fileName.substringBeforeLast('.')}.${ext.ifBlank { "mp4" }}",
            totalBytes = -1L, downloadedBytes = 0L, speedBps = 0L,
            status = DlStatus.QUEUED,
            errorMessage = "First source failed ($why) — trying the next one…",
            sidecar = f[0].ifBlank { "direct" },
            segmentsDone = 0, segmentsTotal = 0,
            fallbacks = rest,
            statusText = "", progressPercent = -1,
        )
}
