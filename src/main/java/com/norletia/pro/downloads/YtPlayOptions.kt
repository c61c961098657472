package com.norletia.pro.downloads

import com.norletia.pro.music.YtAudio

/**
 * Any exception while resolving or converting yields an empty list instead of propagating.
 */
suspend fun ytPlayOptions(id: String): List<DownloadPrompt.Option> =
    runCatching { DownloadPrompt.ytOptions(YtAudio.resolveQualities(id)) }.getOrDefault(emptyList())
