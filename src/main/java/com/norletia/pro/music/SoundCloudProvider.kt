/*
 * Maps SoundCloud page URLs to ids of the form "user/track", builds mobile play URLs from them,
 * and fetches artwork through the oEmbed endpoint.
 */
package com.norletia.pro.music

import java.io.UnsupportedEncodingException
import java.net.URI

// ── SoundCloud ─────────────────────────────────────────────────────────────────
object SoundCloudProvider : OnlineProvider {
    override val id = "soundcloud"
    override val name = "SoundCloud"
    override val hosts = listOf("soundcloud.com", "m.soundcloud.com")

    /** Id is het pad "gebruiker/track"; alles met een ander aantal segmenten geeft "". */
    override fun idFrom(url: String): String = try {
        val path = (URI(url).path ?: "").trim('/')
        path.takeIf { p -> p.count { it == '/' } == 1 } ?: ""
    } catch (_: Throwable) { "" }

    override fun playUrl(itemId: String, currentUrl: String): String =
        if (itemId.isBlank()) "" else "https://m.soundcloud.com/$itemId"

    @Throws(UnsupportedEncodingException::class)
    override fun artworkNet(pageUrl: String): String =
        OnlineProviders.oembedThumb("https://soundcloud.com/oembed?format=json&url=", pageUrl)
}
