package com.norletia.pro.downloads

import com.norletia.pro.media.MediaProbe

/** Probe one option. Delegates to [DownloadPrompt.probe]. */
suspend fun probeForOption(option: DownloadPrompt.Option, request: DownloadPrompt.Request): MediaProbe.Result? =
    DownloadPrompt.probe(request, option)
