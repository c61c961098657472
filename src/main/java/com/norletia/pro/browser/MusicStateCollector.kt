/*
 * Each emitted state is reduced to a track key built from its index and the nullable current uri,
 * plus the playing flag and emission time in milliseconds.
 */
package com.norletia.pro.browser

import com.norletia.pro.media.FabWindow
import com.norletia.pro.music.MusicEngine
import kotlinx.coroutines.flow.FlowCollector

/** Forwards music state to the floating window. */
internal object MusicStateCollector : FlowCollector<MusicEngine.State> {

    override suspend fun emit(value: MusicEngine.State) {
        FabWindow.onMusic(FabWindow.trackKey(value.index, value.current?.uri), value.playing,
            System.currentTimeMillis())
    }
}
