package com.norletia.pro.aviantv

data class Channel(
    val id: String,
    val name: String,
    val country: String,
    val categories: List<String>,
    val languages: List<String>,
    val logo: String?,
    val streams: List<Stream>,
    /** Network/owner of the channel; part of the searchable haystack. */
    val network: String? = null,
    val altNames: List<String> = emptyList(),   // extra names a channel is known by; kept separate from `name` and folded into the searchable haystack only
    val source: String = "iptv-org",   // where this entry came from
    val launched: String? = null,   // launch date
    val epgId: String? = null,   // the guide id this channel's programme data lives under
    val feedLangs: Boolean = false,
) {
    // Lazy memos, built once per channel at first use. Benign races: two threads may both compute,
    // but the values are identical and immutable, so there is no synchronisation.
    @Transient private var k: String? = null
    val sortKey: String get() = k ?: Repo.norm(name).also { k = it }
    @Transient private var h: String? = null
    val hay: String get() = h ?: Repo.norm("$name ${altNames.joinToString(" ")} ${network ?: ""} $id ${categories.joinToString(" ")}").also { h = it }
}
