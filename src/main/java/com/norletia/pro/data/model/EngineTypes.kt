package com.norletia.pro.data.model

/**
 * Classifies catalogue engines into [EngineType]s from their id, name and host, and gives the
 * engine list the picker shows.
 */
object EngineTypes {

    /** Keywords per type, tried in this order; the first type with a matching keyword wins. */
    private val rules: List<Pair<EngineType, List<String>>> = listOf(
        EngineType.AI to listOf("chatgpt", "gemini", "perplexity", "copilot", "phind", "claude", "elicit", "consensus", "you.com", "andi", "komo"),
        EngineType.MAPS to listOf("maps", "map.", "booking", "agoda", "expedia", "skyscanner", "makemytrip", "tripadvisor", "airbnb", "flights", "wikivoyage", "hotel", "travel"),
        EngineType.JOBS to listOf("jobs", "indeed", "naukri", "glassdoor", "monster", "career"),
        EngineType.FINANCE to listOf("finance", "investing", "moneycontrol", "screener", "coingecko", "coinmarketcap", "stock", "tradingview", "marketwatch"),
        EngineType.SHOPPING to listOf("amazon", "ebay", "flipkart", "alibaba", "aliexpress", "shop", "mart", "meesho", "snapdeal", "myntra", "ikea", "wayfair", "homedepot", "tatacliq", "vijaysales", "reliancedigital", "zepto", "mercadoli", "allegro", "taobao", "jd.com", "coupang", "gmarket", "rakuten", "etsy", "walmart", "target", "bestbuy", "trendyol", "hepsiburada", "ozon", "wildberries", "avito", "leboncoin", "tokopedia", "lazada", "daraz", "kakaku", "heureka", "alza", "store", "price"),
        EngineType.NEWS to listOf("news", "bbc", "reuters", "nyt", "nytimes", "aljazeera", "guardian", "timesofindia", "thewire", "globo", "prothomalo", "toutiao", "cnn"),
        EngineType.IMAGE to listOf("image", "photo", "pinterest", "unsplash", "flickr", "pixabay", "pexels", "tineye", "giphy", "wallpaper"),
        EngineType.VIDEO to listOf("video", "youtube", "vimeo", "dailymotion", "twitch", "bilibili", "letterboxd", "imdb", "netflix", "rumble", "odysee", "tv"),
        EngineType.MUSIC to listOf("music", "bandcamp", "soundcloud", "spotify", "genius", "lyrics", "discogs", "podcast", "audio", "radio", "last.fm"),
        EngineType.SOCIAL to listOf("facebook", "twitter", "x.com", "instagram", "reddit", "linkedin", "quora", "tiktok", "weibo", "zhihu", "vk", "discord", "mastodon", "tumblr", "threads", "boardreader", "forum"),
        EngineType.CODE to listOf("github", "gitlab", "codeberg", "sr.ht", "stackoverflow", "stackexchange", "askubuntu", "superuser", "npm", "pypi", "crates", "lib.rs", "packagist", "pkg.go", "maven", "docker", "chocolatey", "winget", "ansible", "hashnode", "dev.to", "mdn", "developer", "code"),
        EngineType.ACADEMIC to listOf("scholar", "arxiv", "rxiv", "pubmed", "semantic", "dblp", "acm", "ieee", "jstor", "orcid", "zenodo", "figshare", "dryad", "nber", "muse", "worldcat", "coursera", "oeis", "core.ac", "base-search", "patents", "nasa", "europeana"),
        EngineType.REFERENCE to listOf("wiki", "dict", "merriam", "oxford", "cambridge", "thesaurus", "translate", "gutenberg", "openlibrary", "books", "library", "archive", "wolfram", "britannica", "who.int", "un.org"),
    )

    /** The type of [e]; general web search engines are [EngineType.ENGINE], anything else unmatched [EngineType.OTHER]. */
    fun typeOf(e: SearchEngine): EngineType {
        val hay = "${e.id} ${e.name} ${e.resolvedIconHost}".lowercase()
        rules.firstOrNull { (_, words) -> words.any { hay.contains(it) } }?.let { return it.first }
        return if (e.category == EngineCategory.POPULAR || e.category == EngineCategory.REGIONAL ||
            hay.contains("search") || e.parentId in listOf("google", "bing", "yahoo", "yandex")) EngineType.ENGINE
        else EngineType.OTHER
    }

    /** Working top-level engines: the list the picker shows, with variants reached through their parent. */
    val pickerTop: List<SearchEngine> by lazy { EngineRanking.working.filter { it.parentId == null } }

    /** [pickerTop] grouped by type in [EngineType] order, each group A→Z; empty types are left out. */
    fun byType(): List<Pair<EngineType, List<SearchEngine>>> {
        val groups = pickerTop.groupBy { typeOf(it) }
        return EngineType.entries.mapNotNull { t -> groups[t]?.let { t to it.sortedBy { e -> e.name.lowercase() } } }
    }
}
