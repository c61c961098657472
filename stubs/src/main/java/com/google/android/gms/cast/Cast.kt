// Stand-in for the media model of play-services-cast (com.google.android.gms.cast), whose receiver side needs
// Google Play services: the members CastController builds a load request with, holding what it is given.
package com.google.android.gms.cast

/**
 * Unlike the library's MediaMetadata, which throws IllegalArgumentException when a well-known key
 * is given a value of another type, this stub stores any string under any key.
 */
class MediaMetadata(val mediaType: Int) {
    private val strings = HashMap<String, String>()
    fun putString(key: String, value: String) { strings[key] = value }
    fun getString(key: String): String? = strings[key]

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val MEDIA_TYPE_MUSIC_TRACK = 3
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
    }
}

class MediaInfo private constructor(val contentId: String, val streamType: Int, val contentType: String?, val metadata: MediaMetadata?) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null
        fun setStreamType(t: Int) = apply { streamType = t }
        fun setContentType(t: String) = apply { contentType = t }
        fun setMetadata(m: MediaMetadata) = apply { metadata = m }
        fun build() = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
    }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val autoplay: Boolean) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var autoplay = true
        fun setMediaInfo(m: MediaInfo) = apply { mediaInfo = m }
        fun setAutoplay(a: Boolean) = apply { autoplay = a }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay)
    }
}

/** A receiver found on the network. */
class CastDevice(val deviceId: String, val friendlyName: String, val modelName: String)
