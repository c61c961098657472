/*
 * Collects music engine state into MusicStateCollector, swallowing any failure, cancellation
 * included.
 */
package com.norletia.pro.browser

import com.norletia.pro.music.MusicEngine

private suspend fun watchMusicState() = try {
    MusicEngine.state.collect(MusicStateCollector)
} catch (_: Throwable) {
}
