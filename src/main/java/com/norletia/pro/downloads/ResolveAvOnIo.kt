/*
 * Runs YtAudio.resolveAv on the IO dispatcher and returns its pick, possibly null.
 */
package com.norletia.pro.downloads

import com.norletia.pro.music.YtAudio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resolveAvOnIo(id: String): YtAudio.AvPick? =
    withContext(Dispatchers.IO) { YtAudio.resolveAv(id) }
