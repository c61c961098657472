/*
 * Enters the saving phase at zero percent, setting both byte counts to the source file's current
 * length, which is 0 if the file is missing.
 */
package com.norletia.pro.downloads

import java.io.File

internal class RunLocalSaving(private val src: File) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem): DlItem =
        it.copy(totalBytes = src.length(), downloadedBytes = src.length(), phase = "Saving to Downloads", phasePct = 0)
}
