package com.norletia.pro.search.engine

/**
 * Overflow-tab destinations: [plan] picks the search tab (plus an optional keyword) an entry runs on,
 * [groups] the engine groups it narrows to.
 */
object MoreTabs {

    /** All overflow tab entries. */
    val all: List<String> = listOf(
        "Live", "Deals", "Price Compare", "Products",
        "Nearby", "Places", "Restaurants", "Hotels", "Hospitals", "Pharmacies", "Jobs", "Events",
        "Movies", "Music", "Podcasts", "GIFs", "Memes",
        "Books", "Forums", "Reddit", "Wikipedia", "Quora", "Articles", "Blogs",
        "Research", "Papers", "PDF", "Documents", "Presentations", "Datasets", "Code",
        "Tools", "Calculator", "Translate", "Fact Check", "Compare", "Explain", "Summarize",
        "Deep Search",
        "Trending", "Latest", "Popular", "Discover", "Personalized",
    )

    /**
     * Tab an entry runs on.
     * @return [SearchTab] + category keyword (empty when the entry adds none).
     */
    fun plan(entry: String): Pair<SearchTab, String> = when (entry) {
        // Maps / places
        "Places", "Nearby", "Restaurants", "Hotels", "Hospitals", "Pharmacies" ->
            SearchTab.MAPS to when (entry) {
                "Restaurants" -> "restaurant"
                "Hotels" -> "hotel"
                "Hospitals" -> "hospital"
                "Pharmacies" -> "pharmacy"
                else -> ""
            }
        // Verticals
        "Jobs" -> SearchTab.JOBS to ""
        "Live", "Trending", "Latest" -> SearchTab.NEWS to ""
        "GIFs" -> SearchTab.IMAGES to "gif"
        "Memes" -> SearchTab.IMAGES to "meme"
        // Shopping
        "Deals", "Price Compare", "Products", "Compare" -> SearchTab.SHOPPING to ""
        // Tools
        "Summarize", "Explain", "Translate", "Calculator" -> SearchTab.WEB to ""
        // Web search, optionally narrowed by a keyword
        "Movies", "Documents", "Articles", "Personalized", "PDF", "Blogs", "Music", "Quora", "Tools",
        "Deep Search", "Discover", "Podcasts", "Presentations", "Popular", "Fact Check", "Datasets",
        "Events" ->
            SearchTab.WEB to when (entry) {
                "Movies" -> "movie"
                "Documents" -> "document"
                "PDF" -> "pdf"
                "Jobs" -> "jobs"
                "Music" -> "music"
                "Podcasts" -> "podcast"
                "Presentations" -> "slides"
                "Fact Check" -> "fact check"
                "Datasets" -> "dataset"
                "Events" -> "events"
                else -> ""
            }
        else -> SearchTab.WEB to ""
    }

    /** Engine groups an entry maps onto (empty when none). */
    fun groups(entry: String): Set<String> = when (entry) {
        "Books" -> setOf("books")
        "Forums", "Reddit", "Quora" -> setOf("forums")
        "Research", "Papers" -> setOf("papers")
        "Wikipedia" -> setOf("wiki")
        "PDF", "Documents", "Presentations", "Datasets" -> setOf("archive", "web")
        "Code" -> setOf("code")
        else -> emptySet()
    }
}
