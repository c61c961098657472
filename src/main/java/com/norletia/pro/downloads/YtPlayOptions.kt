package com.norletia.pro.downloads

import com.norletia.pro.music.YtAudio
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any exception other than cancellation while resolving or converting yields an empty list instead of propagating.
 */
suspend fun ytPlayOptions(id: String): List<DownloadPrompt.Option> =
    runCatching { DownloadPrompt.ytOptions(YtAudio.resolveQualities(id)) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(emptyList())
