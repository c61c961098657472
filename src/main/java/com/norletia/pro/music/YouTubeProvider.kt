package com.norletia.pro.music

/** YouTube provider; it offers related suggestions. */
object YouTubeProvider : OnlineProvider {
    override val id = "youtube"
    override val name = "YouTube"
    override val hosts = listOf("youtube.com", "m.youtube.com", "music.youtube.com", "youtu.be")
    /**
     * Lets related() and search() be used for suggestions.
     */
    override val suggests = true

    override fun idFrom(url: String): String = YtAudio.videoId(url)
    override fun related(itemId: String, hl: String) = YtRelated.related(itemId, hl)
    override fun search(query: String, hl: String) = YtRelated.search(query, hl)

    /** Route to the music origin when the current url is on it, else the plain mobile site. */
    override fun playUrl(itemId: String, currentUrl: String): String {
        // This is a substring test on the whole url, so any url containing "music.youtube.com"
        // picks the music origin.
        val host = if (currentUrl.contains("music.youtube.com")) "https://music.youtube.com"
        else "https://m.youtube.com"
        // itemId goes into the v parameter exactly as given.
        return "$host/watch?v=$itemId"
    }

    /** Artwork resolved from the item id alone. */
    override fun artwork(itemId: String): String = WebMusicPro.artFor(itemId, "")
}
