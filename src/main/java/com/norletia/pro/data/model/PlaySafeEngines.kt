/*
 * Decides which search engines may be offered, using three id sets: DENY, ALLOWED and
 * ALLOWED_PARENTS. allowed checks an engine's own id against the deny set first, then accepts it
 * if the id is allowed directly or its parentId names an allowed parent. safeId turns any incoming
 * id into one that passes this check: it looks the engine up in SearchEngines.all and falls back
 * to "google" whenever the id is blank, unknown or rejected. The sets are built once with setOf
 * and only read afterwards, so calls can come in any order.
 */
package com.norletia.pro.data.model

/**
 * Allowlist and denylist of search engine ids used to pick a safe engine.
 */
object PlaySafeEngines {

    /** Engine ids that are allowed directly */
    val ALLOWED: Set<String> = setOf(
        "agoda", "airbnb", "ajio", "aliexpress", "aljazeera", "amazon", "android_dev", "aol", "apnews",
        "apple_music", "arxiv", "ask", "baidu", "baidu_images", "bbc", "bestbuy", "bigbasket", "bing",
        "bing_maps", "bing_news", "bing_videos", "booking", "brave", "brave_images", "brave_news",
        "brave_videos", "britannica", "cambridge_dict", "chaldal", "cnn", "coccoc", "collins", "coursera",
        "croma", "dailymotion", "daraz", "daum", "ddg_images", "ddg_maps", "ddg_news", "ddg_videos", "deezer",
        "dict_cambridge", "dict_merriam", "dict_oxford", "dictionary_com", "duckduckgo", "ebay", "ecosia",
        "ecosia_images", "edge", "edx", "etsy", "expedia", "facebook", "flipkart", "gaana", "genius", "github",
        "gitlab", "glassdoor", "gmx_search", "google", "google_books", "google_finance", "google_flights",
        "google_maps", "google_patents", "google_scholar", "googleplay", "guardian", "gutenberg", "hindustan",
        "ikea", "imdb", "indeed", "indianexpress", "indiatoday", "instagram", "investing", "irctc", "jiomart",
        "justwatch", "khan", "kiddle", "lastfm", "lilo", "linkedin", "linkedin_jobs", "loc", "makemytrip",
        "mayoclinic", "mdn", "meesho", "merriam", "metager", "mojeek", "mojeek_news", "moneycontrol",
        "ms_learn", "myntra", "nasa", "naukri", "naver", "naver_images", "ndtv", "netflix", "npr", "nykaa",
        "nyt", "oceanhero", "onet", "openlibrary", "openstreetmap", "orange_fr", "oxford_dict", "pexels",
        "pinterest", "pixabay", "primevideo", "prothomalo", "pubmed", "quora", "qwant", "reddit", "reuters",
        "rottentomatoes", "sapo", "semantic_scholar", "seznam", "skyscanner", "soundcloud", "spotify",
        "stackoverflow", "startpage", "startpage_images", "swiggy", "swisscows", "swisscows_images", "target",
        "ted", "thehindu", "thesaurus", "threads", "timesofindia", "translate_google", "tripadvisor", "twitter",
        "udemy", "un", "unsplash", "vimeo", "virgilio", "walmart", "web_de", "webmd", "who", "wikibooks",
        "wikidata", "wikihow", "wikimedia_commons", "wikinews", "wikipedia", "wikiquote", "wikisource",
        "wikiversity", "wikivoyage", "wiktionary", "wiktionary_root", "wolfram", "worldbank", "yahoo",
        "yahoo_finance", "yandex", "yep", "youtube", "youtube_music", "zomato",
    )

    /** Parent ids whose child engines are allowed */
    val ALLOWED_PARENTS: Set<String> = setOf(
        "google", "bing", "yahoo", "duckduckgo", "wikipedia", "wiktionary_root",
        "wikivoyage", "amazon", "ebay", "indeed", "yandex", "naver", "baidu",
        "daum", "qwant", "daraz", "linkedin", "startpage", "swisscows",
        "ecosia", "mojeek", "brave", "github",
    )

    /** Engine ids that are never allowed, even under an allowed parent */
    val DENY: Set<String> = setOf(
        "gemini", "baidu_tieba", "chatgpt", "claude", "copilot", "perplexity",
        "phind", "you", "you_com", "grok", "felo", "iask",
        "exa", "mistral_chat", "kagi",
        "libgen", "annas_archive", "urbandict",
        "ao3", "telegram", "apkmirror",
        "imgur", "wallhaven", "tumblr",
    )

    /**
     * DENY wins over both allow paths, so an engine with id "chatgpt" and parentId "google"
     * returns false. An id missing from ALLOWED but with parentId "bing" returns true. With a null
     * parentId, only ALLOWED can admit an engine.
     */
    fun allowed(e: SearchEngine): Boolean =
        !DENY.contains(e.id) && (ALLOWED.contains(e.id) ||
            (e.parentId != null && ALLOWED_PARENTS.contains(e.parentId)))

    /** Returns the id if it names an allowed engine, otherwise "google". */
    fun safeId(id: String?): String {
        // Null becomes the empty string, so null and blank ids both take the "google" return
        // below.
        val clean = id.orEmpty()
        // "norletia" is mapped to "google" before any lookup, so it never reaches the lists.
        if (clean.isBlank() || clean == "norletia") return "google"

        // The first engine with exactly this id wins. Ids are not trimmed, so " bing" matches
        // nothing and yields "google".
        val engine = SearchEngines.all.firstOrNull { it.id == clean }
            ?: return "google"

        // The caller's id comes back unchanged only when its engine passes allowed; otherwise the
        // result is "google".
        return if (allowed(engine)) clean else "google"
    }
}
