package com.norletia.pro.ui.sheets

import com.norletia.pro.media.MainVideoInfo
import kotlinx.coroutines.CoroutineScope

/** Coroutine block resolving the download options for `info`. */
private class VideoDownloadOptionsLoader(private val info: MainVideoInfo) : suspend (CoroutineScope) -> List<DlOption> {
    /**
     * The receiver scope is unused; the result depends only on info.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DlOption> = resolveOptions(info)
}
