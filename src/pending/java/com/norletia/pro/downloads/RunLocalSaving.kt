package com.norletia.pro.downloads

import java.io.File

internal class RunLocalSaving(private val src: File) : (DlItem) -> DlItem {
    /**
     * File size and bytes done both come from src.length(); progress restarts at zero.
     */
    override fun invoke(it: DlItem): DlItem =
        it.copy(fileSize = src.length(), bytesDone = src.length(), detail = "Saving to Downloads", progress = 0)
}
