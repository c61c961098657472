package com.norletia.pro.media

/** Media facts about the main page video. */
data class MainVideoInfo(
    val pageUrl: String,
    val title: String,
    val hasElement: Boolean,
    val x: Float = 1f,
    val y: Float = 0f,
    val w: Float = 0f,
    val h: Float = 0f,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val durationSec: Double = 0.0,
    val playing: Boolean = false,
    val poster: String = "",
    val sources: List<VideoSource> = emptyList(),
    val streamOnly: Boolean = false,
    val downloadBlockedReason: String? = null
) {
    val downloadable: List<VideoSource>
        get() = if (downloadBlockedReason != null) {
            emptyList()
        } else {
            sources.filter {
                it.kind == "direct" || it.kind == "hls" || it.kind == "dash" || it.kind == "av"
            }
        }

    val playable: VideoSource?
        get() = sources.firstOrNull { it.kind == "direct" }
            ?: sources.firstOrNull { it.kind == "hls" }
            ?: sources.firstOrNull { it.kind == "dash" }
}
