package com.norletia.pro

import com.norletia.pro.media.PipStream

internal class PipPrefetcher(private val activity: MainActivity) {
    suspend fun onSnapshot(snapshot: List<Any?>) {
        // Params are refreshed on every snapshot, before and regardless of the prefetch outcome.
        activity.updatePipParams()
        // Prefetch the active tab's main video stream while the page video is playing.
        runCatching {
            if (activity.pageVideoPlaying()) {
                val st = activity.browserVm.state.value
                PipStream.prefetch(activity.browserVm.tabUrl(st.activeTabId), st.mainVideo)
            }
        }
    }
}
