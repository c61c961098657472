package com.norletia.pro.data.model

import java.net.URI

/**
 * One-line descriptions shown in search-engine info popups.
 *
 * Engines missing from this map fall through to a generic string
 * synthesised from the engine's type + host by [of]. Entries written
 * here win over the generated fallback.
 */
object EngineBlurbs {

    /**
     * Keyed by SearchEngine.id. A variant id such as "linkedin_in" falls back to its parent key
     * only when it has no entry of its own.
     */
    private val known: Map<String, String> = mapOf(
        // ─── Search engines ──────────────────────────────────────────────
        "google"        to "World's most used search engine.",
        "bing"          to "Microsoft's search engine; powers Copilot.",
        "duckduckgo"    to "Private search — no tracking or profiling.",
        "yahoo"         to "Classic portal search (results by Bing).",
        "yandex"        to "Russia's largest search engine; strong reverse-image search.",
        "baidu"         to "China's biggest search engine.",
        "brave"         to "Independent index from the Brave browser, privacy-first.",
        "ecosia"        to "Uses ad profits to plant trees.",
        "startpage"     to "Google results without tracking.",
        "qwant"         to "French privacy search engine.",
        "mojeek"        to "Independent UK crawler, no tracking.",
        "kagi"          to "Paid, ad-free search with personal ranking.",
        "perplexity"    to "AI answer engine with cited sources.",
        "chatgpt"       to "OpenAI's chat assistant.",
        "you"           to "AI search assistant with apps.",
        "phind"         to "AI search for developers.",
        "searx"         to "Open-source meta-search run by volunteers.",
        "naver"         to "South Korea's top portal and search.",
        "seznam"        to "Czech Republic's home-grown search engine.",
        "ecosia_"       to "",

        // ─── Specialists ────────────────────────────────────────────────
        "wolframalpha"  to "Computes answers: math, science, data.",
        "archive"       to "Internet Archive — old web pages, books, media.",

        // ─── Marketplaces ───────────────────────────────────────────────
        "flipkart"      to "Indian e-commerce marketplace.",
        "amazon"        to "Global online store.",
        "meesho"        to "Indian low-cost reseller marketplace.",

        // ─── Media ──────────────────────────────────────────────────────
        "wikipedia"     to "Free encyclopedia.",
        "youtube"       to "Video platform by Google.",
    )

    /** Resolve a blurb for [e]: its own entry, its parent's entry, or a generated fallback. */
    fun of(e: SearchEngine): String {
        known[e.id]?.let { return it }
        // Look up the parent id if this is a variant like "linkedin_in".
        known[e.parentKey()]?.let { return it }
        val type = EngineTypes.typeOf(e)
        // iconHost wins when it is not blank. Otherwise the host is parsed from searchUrl, and a
        // URL that URI rejects, or one with no host, yields "".
        val host = e.iconHost.ifBlank { runCatching { URI(e.searchUrl).host.orEmpty().removePrefix("www.") }.getOrDefault("") }
        // E.g. a Shopping engine on "shop.example" gives "Shopping source — searches
        // shop.example.", and a blank host gives "Shopping source.".
        return "${type.label} source" + if (host.isNotBlank()) " — searches $host." else "."
    }

    /**
     * The text before the first underscore, e.g. "a_b_c" gives "a". An id without an underscore is
     * returned whole, so that lookup just repeats the id lookup.
     */
    private fun SearchEngine.parentKey(): String = id.substringBefore('_')
}
