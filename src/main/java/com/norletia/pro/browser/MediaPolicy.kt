package com.norletia.pro.browser

import java.net.URI

/**
 * PURE (android-free). Decides whether a site's music/video can be offered as a
 * downloadable media file. For restricted services the user is pointed to ♫ Music Pro
 * instead (see [NOTE]).
 */
object MediaPolicy {

    /** YouTube family hosts. */
    val YOUTUBE = setOf(
        "youtube.com", "youtu.be", "youtube-nocookie.com", "youtubekids.com",
        "youtubeeducation.com", "googlevideo.com", "ytimg.com", "youtube.googleapis.com"
    )
    /** Other restricted services — music, video and premium streaming. */
    val RESTRICTED = setOf(
        "netflix.com", "nflxvideo.net", "nflximg.net", "primevideo.com", "aiv-cdn.net",
        "media-amazon.com", "hotstar.com", "jiohotstar.com", "jiocinema.com", "sonyliv.com",
        "zee5.com", "disneyplus.com", "dssott.com", "hulu.com", "max.com", "hbomax.com",
        "peacocktv.com", "paramountplus.com", "tv.apple.com", "mubi.com", "crunchyroll.com",
        "mxplayer.in", "voot.com", "altbalaji.com", "erosnow.com", "aha.video",
        "sunnxt.com", "hoichoi.tv", "discoveryplus.com", "discoveryplus.in",
        "lionsgateplay.com", "shemaroome.com", "airtelxstream.in", "tataplay.com", "jiotv.com",
        "dazn.com", "fubo.tv", "sling.com", "starz.com", "showtime.com", "britbox.com",
        "nowtv.com", "skyshowtime.com", "viki.com", "iq.com", "wetv.vip", "viu.com",
        "hoichoi.tv", "chaupal.tv", "ullu.app",
        // music
        "spotify.com", "scdn.co", "spotifycdn.com", "music.apple.com", "itunes.apple.com",
        "tidal.com", "deezer.com", "dzcdn.net", "music.amazon.com", "music.amazon.in",
        "gaana.com", "jiosaavn.com", "saavncdn.com", "wynk.in", "hungama.com",
        "soundcloud.com", "sndcdn.com", "pandora.com", "audible.com", "audible.in"
    )

    const val NOTE =
        "Downloading isn't offered on %s (protected / not allowed). Use ♫ Music Pro for its sound."

    /**
     * Any unparsable or hostless URL yields "", which inSet treats as no match. Lowercasing and
     * dropping a trailing dot make "YouTube.com." match "youtube.com".
     */
    private fun host(url: String?): String {
        return try {
            URI(url?.trim() ?: "").host?.lowercase()?.trimEnd('.') ?: ""
        } catch (_: Throwable) { "" }
    }

    /** host == base OR a subdomain of it. */
    private fun inSet(h: String, set: Set<String>): Boolean {
        // Each pass drops one leading label: "m.youtube.com" tries itself, then "youtube.com",
        // then "com". Matching is by whole label, so "notyoutube.com" never matches "youtube.com".
        if (h.isBlank()) return false
        var cur = h
        while (true) {
            if (cur in set) return true
            val i = cur.indexOf('.')
            if (i < 0) return false
            cur = cur.substring(i + 1)
        }
    }

    fun isYouTube(url: String?) = inSet(host(url), YOUTUBE)
    fun isRestrictedHost(url: String?): Boolean {
        val h = host(url)
        // Amazon video is told apart by path, because the amazon.* hosts also serve pages that are
        // not video.
        return inSet(h, YOUTUBE) || inSet(h, RESTRICTED) || isAmazonVideo(url)
    }

    private fun isAmazonVideo(url: String?): Boolean {
        val h = host(url)
        if (!h.startsWith("amazon.") && !h.contains(".amazon.")) return false
        val p = try { URI(url ?: "").rawPath ?: "" } catch (_: Throwable) { "" }
        // rawPath is not percent-decoded, and these comparisons are case-sensitive.
        return p.startsWith("/gp/video") || p.contains("/Amazon-Video") || p.startsWith("/minitv")
    }

    /** True if the page or any of the media URLs is on a restricted host. */
    fun isDownloadRestricted(pageUrl: String?, vararg mediaUrls: String?): Boolean {
        // A single restricted URL is enough. With no media URLs, only the page decides.
        if (isRestrictedHost(pageUrl)) return true
        for (m in mediaUrls) if (isRestrictedHost(m)) return true
        return false
    }

    /** Human host label for the notice ("youtube.com"). */
    fun siteName(url: String?) = host(url).removePrefix("www.").removePrefix("m.").ifBlank { "this site" }
}
