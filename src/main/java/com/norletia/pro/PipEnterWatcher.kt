package com.norletia.pro

import com.norletia.pro.media.VideoFab

import kotlin.jvm.internal.Ref

// Enter picture-in-picture on each new float request from the video FAB,
// ignoring the request value that was current when collection started.
internal class PipEnterWatcher(private val activity: MainActivity) {
    suspend fun run() {
        val seen = Ref.LongRef()
        // Seeding with the current value keeps a stale request from triggering picture-in-picture
        // at start.
        seen.element = VideoFab.floatRequest.value
        VideoFab.floatRequest.collect(PipEnterCollector(seen, activity))
    }
}
