package com.norletia.pro.ui.theme

import java.io.File

/** Adapts [ThemeBackdrops.downloadTo] to the downloader shape the repository consumes. */
private class ThemeBackdropDownload(private val receiver: ThemeBackdrops) : (String, File) -> Boolean {
    /**
     * Returns the downloader's success flag as is, with no retry here.
     */
    override fun invoke(url: String, file: File): Boolean {
        return receiver.downloadTo(url, file)
    }
}
