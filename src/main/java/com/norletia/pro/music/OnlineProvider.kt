package com.norletia.pro.music

import java.io.UnsupportedEncodingException

/**
 * One online-music provider. To add a new one, add another object to
 * [OnlineProviders.ALL] and, if it has its own search/"up next" source,
 * implement [related] and [search].
 */
interface OnlineProvider {
    /**
     * Keep this unique, because byId returns the first provider with an equal id and hides any
     * later duplicate.
     */
    val id: String               // provider id, e.g. "dailymotion"
    val name: String             // displayed provider name, e.g. "Dailymotion"
    val hosts: List<String>      // direct-link hosts this provider claims

    /** Related music for one item inside this provider (its "Up next"). */
    fun related(itemId: String, hl: String): List<YtRelated.Item> = emptyList()

    /** Music search inside this provider. */
    fun search(query: String, hl: String): List<YtRelated.Item> = emptyList()

    /** Does this provider generate its own suggestions/search ("Up next")? */
    val suggests: Boolean get() = false

    /** The playable stream id for an item, or "" for no stream. */
    fun playUrl(itemId: String, currentUrl: String = ""): String = ""

    /** Extract the item id from a direct track URL (duplicate detection). */
    fun idFrom(url: String): String?

    /** Browser link to open when playback is unavailable. */
    fun externalUrl(pageUrl: String): String = ""

    /** Thumbnail URL for a provider page; "" if unknown. */
    fun artwork(itemId: String): String = ""

    /** Like [artwork] but may do a network fetch — call only off the UI thread. */
    @Throws(UnsupportedEncodingException::class)
    fun artworkNet(pageUrl: String): String = ""

    /** Human-readable duration for a raw seconds count. */
    fun duration(sec: Long): String = OnlineProviders.fmt(sec)
}
