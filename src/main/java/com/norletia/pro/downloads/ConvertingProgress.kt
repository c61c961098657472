/*
 * Moves an item into the conversion phase at 0%, reporting downloaded bytes as the summed on-disk
 * length of the pieces.
 */
package com.norletia.pro.downloads

import java.io.File

internal class ConvertingProgress(private val pieces: List<File>) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(phase = "Converting to MP4",
            downloadedBytes = pieces.sumOf { f -> f.length() }, speedBps = 0L, phasePct = 0)
}
