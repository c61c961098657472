package com.norletia.pro

import com.norletia.pro.media.VideoFab

import kotlin.jvm.internal.Ref

// Return from picture-in-picture on each new unfloat request from the video
// FAB, ignoring the request value that was current when collection started.
internal class PipExitWatcher(private val activity: MainActivity) {
    suspend fun run() {
        val seen = Ref.LongRef()
        // Seeded with the current value so only later requests can leave picture-in-picture.
        seen.element = VideoFab.unfloatRequest.value
        VideoFab.unfloatRequest.collect(PipExitCollector(seen, activity))
    }
}
