package com.norletia.pro.music

/** Routes to the right source's suggestion endpoint. */
suspend fun upNextItems(src: OnlineNow.Src, id: String, hl: String): List<YtRelated.Item> {
    // Only ONLINE sources pass a provider; any other kind passes null to OnlineProviders.upNext.
    val prov = if (src.kind == OnlineNow.Kind.ONLINE) src.prov else null
    return OnlineProviders.upNext(prov, id, src.title, src.artist, hl)
}

/** Network artwork for [url]; empty when the lookup fails. */
suspend fun fetchArtwork(p: OnlineProvider, url: String): String =
    runCatching { p.artworkNet(url) }.getOrDefault("")
