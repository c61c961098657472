package com.norletia.pro.music

import java.net.URI

/**
 * The music-streaming and web-video platforms that get special handling.
 *
 * Each [Site] bundles the host(s) it is detected by and the DOM hooks for that
 * player's transport (next / previous), tried top-to-bottom.
 *
 * Selectors are best-effort: a stale selector simply fails to match. [GENERIC_NEXT] and
 * [GENERIC_PREV] cover players that are not listed here.
 */
object MusicPlatforms {

    /**
     * @param name  human label for the site
     * @param hosts registrable hosts (no leading "www."); subdomains match too
     * @param next  CSS selectors for a site-specific "next track", tried in order
     * @param prev  CSS selectors for a site-specific "previous track", tried in order
     */
    data class Site(
        val name: String,
        val hosts: List<String>,
        val next: List<String>,
        val prev: List<String>
    )

    /**
     * Order matters here. jsArray emits each site's selectors in this list order, ahead of every
     * generic selector.
     */
    val SITES: List<Site> = listOf(
        Site(
            name  = "Spotify",
            hosts = listOf("open.spotify.com"),
            next  = listOf("button[data-testid=\"control-button-skip-forward\"]"),
            prev  = listOf("button[data-testid=\"control-button-skip-back\"]")
        ),
        Site(
            name  = "SoundCloud",
            hosts = listOf("soundcloud.com", "m.soundcloud.com"),
            next  = listOf(".skipControl__next", ".skip-control__next",
                           "button[aria-label=\"Skip to next\"]"),
            prev  = listOf(".skipControl__previous", ".skip-control__previous",
                           "button[aria-label=\"Skip to previous\"]")
        ),
        Site(
            name  = "JioSaavn",
            hosts = listOf("jiosaavn.com"),
            next  = listOf("#player .c-player__btn--next", "button[aria-label=\"Next\"]",
                           "[class*=\"btn--next\"]"),
            prev  = listOf("#player .c-player__btn--prev", "button[aria-label=\"Previous\"]",
                           "[class*=\"btn--prev\"]")
        ),
        Site(
            name  = "Gaana",
            hosts = listOf("gaana.com"),
            next  = listOf(".next-song", "button[aria-label=\"Next\"]", "[class*=\"nextSong\"]"),
            prev  = listOf(".prev-song", "button[aria-label=\"Previous\"]", "[class*=\"prevSong\"]")
        ),
        Site(
            name  = "Apple Music",
            hosts = listOf("music.apple.com"),
            next  = listOf("button[data-testid=\"next-button\"]", ".playback-controls__next"),
            prev  = listOf("button[data-testid=\"previous-button\"]", ".playback-controls__previous")
        ),
        Site(
            name  = "Amazon Music",
            hosts = listOf("music.amazon.in", "music.amazon.com"),
            next  = listOf("music-button[icon-name=\"next\"]"),
            prev  = listOf("music-button[icon-name=\"previous\"]")
        ),
        Site(
            name  = "Deezer",
            hosts = listOf("deezer.com"),
            next  = listOf("button[data-testid=\"next_track_button\"]"),
            prev  = listOf("button[data-testid=\"previous_track_button\"]")
        ),
        Site(
            name  = "Wynk",
            hosts = listOf("wynk.in"),
            next  = listOf("button[aria-label=\"Next\"]", "[class*=\"next\"] button"),
            prev  = listOf("button[aria-label=\"Previous\"]")
        ),

        // ── Web-video sites ──
        Site("Facebook",
            hosts = listOf("facebook.com", "m.facebook.com"),
            next  = listOf("[aria-label=\"Next video\"]", "[aria-label=\"Next Card\"]"),
            prev  = listOf("[aria-label=\"Previous video\"]")),
        Site("Dailymotion",
            hosts = listOf("dailymotion.com"),
            next  = listOf("button[aria-label=\"Next video\"]", ".np_ButtonNext",
                           "button[aria-label*=\"Next\"]"),
            prev  = listOf("button[aria-label*=\"Previous\"]")),
        Site("Instagram",
            hosts = listOf("instagram.com"),
            next  = listOf("button[aria-label=\"Next\"]"),
            prev  = listOf("button[aria-label=\"Go back\"]"))
    )

    /**
     * Generic best-effort selectors, so any player that ships standard transport buttons
     * (a11y labels / Video.js / Plyr / aria-label) works even for a site not listed above.
     */
    val GENERIC_NEXT: List<String> = listOf(
        ".vjs-next-button", ".plyr__control[data-plyr=\"next\"]",
        "button[aria-label=\"Next track\"]", "button[aria-label=\"Next\"]",
        "button[title=\"Next\"]", "[class*=\"skip-forward\"]"
    )
    /**
     * The generic lists are appended after all site lists. distinct() keeps the first copy, so a
     * shared selector such as "button[aria-label=\"Previous\"]" keeps its earlier site position.
     */
    val GENERIC_PREV: List<String> = listOf(
        ".vjs-previous-button", "button[aria-label=\"Previous track\"]",
        "button[aria-label=\"Previous\"]", "button[title=\"Previous\"]",
        "[class*=\"skip-back\"]"
    )

    /** Site matching [url]'s host (longest-host-wins), or null for a generic web player. */
    fun siteFor(url: String?): Site? {
        val host = try {
            (URI(url ?: "").host ?: "").lowercase().removePrefix("www.")
        } catch (_: Throwable) { "" }
        // With no host there is no way to match a site, so a relative or unparsable URL falls back
        // to the generic player.
        if (host.isEmpty()) return null
        // Sites are checked longest-host-first, so the most specific listed host wins when more
        // than one could match. A host matches when it equals a listed host or ends with "." plus
        // it: "x.open.spotify.com" matches "open.spotify.com", but "notdeezer.com" does not match
        // "deezer.com". Every Site needs at least one host, because maxOf throws on an empty list.
        return SITES.sortedByDescending { s -> s.hosts.maxOf { it.length } }
            .firstOrNull { s -> s.hosts.any { host == it || host.endsWith(".$it") } }
    }

    /** All selectors in priority order: site-specific → generic, as a JS array literal
     *  with backslashes and single quotes escaped. */
    fun jsArray(next: Boolean): String =
        (SITES.flatMap { if (next) it.next else it.prev } +
            (if (next) GENERIC_NEXT else GENERIC_PREV))
            .distinct().joinToString(",", "[", "]") {
                "'" + it.replace("\\", "\\\\").replace("'", "\\'") + "'"
            }
}
