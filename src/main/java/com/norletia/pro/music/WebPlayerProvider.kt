package com.norletia.pro.music

/** A named web player provider. */
class WebPlayerProvider(
    override val id: String,
    override val name: String,
    override val hosts: List<String>,
) : OnlineProvider {
    // Web players have no platform id to extract from a url.
    override fun idFrom(url: String): String = ""
}
