/*
 * Refines a base ordering of options by mime type, used only when the base reports a tie.
 */
package com.norletia.pro.downloads

import kotlin.comparisons.compareValues

/** Tie-breaker after a base comparator: non-image mimes sort before images. */
private class ImageMimeTieBreaker(private val baseComparator: Comparator<DownloadPrompt.Option>) :
    Comparator<DownloadPrompt.Option> {
    override fun compare(o1: DownloadPrompt.Option, o2: DownloadPrompt.Option): Int {
        val base = baseComparator.compare(o1, o2)
        if (base != 0) return base
        // Images map to 0 and others to 1, with the arguments swapped: "image/png" first against
        // "video/mp4" second gives compareValues(1, 0) > 0, placing the image later.
        return compareValues(
            if (o2.mime.startsWith("image/")) 0 else 1,
            if (o1.mime.startsWith("image/")) 0 else 1
        )
    }
}
