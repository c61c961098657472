/*
 * Assembles a Channel from a raw channel plus lookup tables, or returns null when it has no
 * streams.
 */
package com.norletia.pro.livetv

class LiveTvChannelBuilder(val streams: Map<String, List<LiveTv.Stream>>, val feedLangs: Map<String, List<String>>, val cl: Map<String, List<String>>, val logos: Map<String, String>, val guides: Set<String>) : (LiveTv.RawChannel) -> LiveTv.Channel? {
    /**
     * Streams are deduplicated by URL before the emptiness check; a blank name falls back to the
     * id, nsfw channels gain "xxx", and empty feed languages fall back to the country's list.
     */
    override fun invoke(c: LiveTv.RawChannel) = streams[c.id]?.distinctBy { it.url }?.takeIf { it.isNotEmpty() }?.let { s ->
        LiveTv.Channel(
            c.id, c.name.ifBlank { c.id }, c.country,
            if (c.nsfw && "xxx" !in c.categories) c.categories + "xxx" else c.categories,
            feedLangs[c.id].orEmpty().ifEmpty { cl[c.country].orEmpty() },
            logos[c.id], s, c.id in guides, c.network, c.alt
        )
    }
}
