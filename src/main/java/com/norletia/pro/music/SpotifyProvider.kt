/*
 * Turns open.spotify.com links into "type:id" keys. From such a key, playUrl rebuilds the plain
 * web URL and externalUrl builds a spotify: URI. Artwork comes from Spotify's oEmbed thumbnail.
 */
package com.norletia.pro.music

/** Spotify — 링크에서 트랙/앨범/플레이리스트/에피소드 ID를 추출하고 재생·외부 URL을 만든다. */
object SpotifyProvider : OnlineProvider {
    override val id = "spotify"
    override val name = "Spotify"
    override val hosts = listOf("open.spotify.com")
    // https://open.spotify.com/(intl-xx/)?(embed/)?(track|album|playlist|episode)/<22-char id>
    private val ID = Regex("open\\.spotify\\.com/(?:intl-[a-z]+/)?(?:embed/)?(track|album|playlist|episode)/([A-Za-z0-9]{22})")

    /**
     * For example, ".../intl-de/track/<22 chars>?si=x" gives "track:<id>"; no match gives "".
     */
    override fun idFrom(url: String): String {
        val m = ID.find(url) ?: return ""
        return "${m.groupValues[1]}:${m.groupValues[2]}"
    }
    override fun playUrl(itemId: String, currentUrl: String): String {
        val p = itemId.split(':')
        // A key without exactly one colon yields "".
        if (p.size != 2) return ""
        return "https://open.spotify.com/${p[0]}/${p[1]}"
    }
    override fun artworkNet(pageUrl: String): String =
        OnlineProviders.oembedThumb("https://open.spotify.com/oembed?url=", pageUrl)
    override fun externalUrl(pageUrl: String): String {
        val k = idFrom(pageUrl)
        // For example, "track:<id>" becomes "spotify:track:<id>".
        return if (k.isNotBlank()) "spotify:$k" else ""
    }
}
