package com.norletia.pro.search.engine

/**
 * Central registry of every search provider.
 *
 * A provider whose backend reports an unavailable reason, or that still needs key
 * fields, is excluded from every query path. [usable] = no unavailableReason && no keyFields.
 */
object ProviderRegistry {
    const val KEYS_ENABLED = false

    /**
     * Object properties initialize top to bottom. jobProviders and shortsPlatforms call usable()
     * during initialization, so every provider must stay declared above those lists, or null would
     * be read.
     */
    val wikipedia = WikipediaProvider()
    val marginalia = MarginaliaProvider()
    val bingRss = BingRssProvider()
    val mwmbl = MwmblProvider()      // gated via [usable]
    val ddg = DuckDuckGoAnswerProvider()
    val wikiSummary = WikipediaSummaryProvider()
    val hn = HackerNewsProvider()
    val reddit = RedditProvider()    // gated via [usable]
    val stack = StackExchangeProvider()
    val github = GitHubProvider()
    val gnews = GoogleNewsRssProvider()
    val openverse = OpenverseProvider()
    val commons = WikimediaCommonsProvider()
    val dailymotion = DailymotionProvider()
    val dailymotionShorts = DailymotionProvider(shortsOnly = true)
    val peertube = PeerTubeProvider()
    val peertubeShorts = PeerTubeProvider(shortsOnly = true)
    val archive = InternetArchiveProvider()
    val archiveVideo = InternetArchiveProvider(mediaType = "movies")
    val nominatim = NominatimProvider()
    val photon = PhotonProvider() // OSM Photon geocoder
    val openLibrary = OpenLibraryProvider()
    val arxiv = ArxivProvider()
    val crossref = CrossrefProvider()
    val storeLinks = StoreLinksProvider()
    // Keyed engines; `usable` hides any that still needs a key.
    val googlePse = GooglePseProvider()
    val googlePseImages = GooglePseProvider(images = true)
    val brave = BraveSearchProvider()
    val braveNews = BraveSearchProvider(vertical = "news")
    val braveImages = BraveSearchProvider(vertical = "images")
    val braveVideos = BraveSearchProvider(vertical = "videos")
    val mojeek = MojeekProvider()
    // Retired backend. Class kept; usable() hides it.
    val bing = BingRetiredProvider()
    // Platforms without a usable search endpoint stay registered; usable() hides them.
    val youtube = YouTubeDataProvider()
    val youtubeShorts = YouTubeDataProvider(shorts = true)
    val tiktok = PlatformNoApiProvider("tiktok", "TikTok")
    val instagram = PlatformNoApiProvider("instagram", "Instagram Reels")
    val facebook = PlatformNoApiProvider("facebook", "Facebook Reels")
    val snapchat = PlatformNoApiProvider("snapchat", "Snapchat Spotlight")
    // Marketplace engines — hidden until usable.
    val ebay = EbayBrowseProvider()
    val flipkart = FlipkartAffiliateProvider()
    val amazon = AmazonPaApiProvider()
    // Job boards.
    val arbeitnow = ArbeitnowJobsProvider()
    val remotive = RemotiveJobsProvider()
    val themuse = TheMuseJobsProvider()
    val jobicy = JobicyJobsProvider()
    val himalayas = HimalayasJobsProvider()
    val jobBankCa = JobBankCanadaProvider()  // Job Bank Canada
    val adzuna = AdzunaJobsProvider()
    val jooble = JoobleJobsProvider()
    val usajobs = UsaJobsProvider()
    /** Every job board, usable or not. */
    val jobProvidersAll: List<SearchProvider> =
        listOf(arbeitnow, remotive, themuse, jobicy, himalayas, jobBankCa, adzuna, jooble, usajobs)
    /** Job boards that are usable, filtered once at startup. */
    val jobProviders: List<SearchProvider> = jobProvidersAll.filter { usable(it) }

    /**
     * This list is not filtered by usable(). It also leaves out the variant instances
     * (wikiSummary, storeLinks, the Shorts, image, news and video variants), which are reached
     * only through forTab.
     */
    val all: List<SearchProvider> = listOf(
        googlePse, brave, mojeek, bing, youtube, ebay, amazon, flipkart, github, bingRss,
        wikipedia, marginalia, mwmbl, ddg, hn, reddit, stack, gnews, openverse, commons,
        dailymotion, peertube, archive, nominatim, photon, openLibrary, arxiv, crossref,
        tiktok, instagram, facebook, snapchat, adzuna, jooble, usajobs, arbeitnow,
        remotive, themuse, jobicy, himalayas, jobBankCa,
    )

    /** Shorts platforms by display name, with the providers that serve each. */
    val shortsPlatformsAll: List<Pair<String, List<SearchProvider>>> = listOf(
        "YouTube Shorts" to listOf(youtubeShorts),
        "Instagram Reels" to listOf(instagram),
        "Facebook Reels" to listOf(facebook),
        "TikTok" to listOf(tiktok),
        "Snapchat Spotlight" to listOf(snapchat),
        "Dailymotion" to listOf(dailymotionShorts),
        "PeerTube" to listOf(peertubeShorts),
    )

    /** Shorts platforms whose providers are all usable. */
    val shortsPlatforms: List<Pair<String, List<SearchProvider>>> =
        shortsPlatformsAll.filter { platform -> platform.second.all { usable(it) } }

    /** A provider is usable only when it has no unavailable reason and needs no key fields. */
    fun usable(p: SearchProvider): Boolean =
        p.unavailableReason == null && p.keyFields.isEmpty()

    /**
     * Providers to run for a tab + intent = usable tab list + backend.
     * When [groups] is non-empty, only the usable providers of the selected groups are returned.
     */
    fun forTab(
        tab: SearchTab,
        intent: QueryIntent,
        groups: Set<String> = emptySet(),
        shortsEnabled: Set<String> = emptySet(),
    ): List<SearchProvider> {
        // A non-empty group selection replaces the tab lookup entirely. tab, intent and
        // shortsEnabled are ignored here, and backendFor is not appended.
        if (groups.isNotEmpty()) {
            // This map is rebuilt on every call with grouped selections.
            val groupProviders: Map<String, List<SearchProvider>> = mapOf(
                "books" to listOf(openLibrary, archive),
                "papers" to listOf(arxiv, crossref),
                "code" to listOf(github, stack, hn),
                "forums" to listOf(reddit, hn, stack),
                "wiki" to listOf(wikipedia, wikiSummary),
                "archive" to listOf(archive),
                "web" to listOf(bingRss, marginalia, mwmbl, wikipedia),
            )
            // Unknown group names add nothing. distinct() keeps the first occurrence, so hn and
            // stack, which are shared by "code" and "forums", run once, in the iteration order of
            // groups. An empty result is possible when every listed provider is unusable.
            return groups
                .flatMap { groupProviders[it] ?: emptyList() }
                .distinct()
                .filter { usable(it) }
        }
        // Every branch is filtered by usable() at the end, so keyed or retired entries listed here
        // drop out until they qualify.
        val list: List<SearchProvider> =
        when (tab) {
            // Insertion order is the order providers are returned in. The intent flags only append
            // extra providers after the fixed base set.
            SearchTab.ALL -> buildList {
                add(ddg); add(bingRss); add(wikipedia); add(marginalia); add(mwmbl)
                add(googlePse); add(brave); add(mojeek); add(gnews); add(hn)
                if (intent.isCode) { add(stack); add(github) }
                if (intent.isLocal) add(nominatim)
                if (intent.isProduct) { add(storeLinks); add(ebay); add(amazon); add(flipkart) }
                if (intent.categories.contains(SearchCategory.ACADEMIC)) { add(arxiv); add(crossref) }
                if (intent.categories.contains(SearchCategory.BOOK)) add(openLibrary)
                // Reddit is added for either the REDDIT category or a question intent.
                if (intent.categories.contains(SearchCategory.REDDIT) || intent.isQuestion) add(reddit)
                add(openverse); add(dailymotion)
            }
            SearchTab.AI -> listOf(wikiSummary, ddg, wikipedia, gnews)
            SearchTab.WEB -> listOf(googlePse, brave, mojeek, bingRss, wikipedia, marginalia, mwmbl, hn, reddit, stack, github, archive) +
                (if (intent.categories.contains(SearchCategory.ACADEMIC)) listOf(arxiv, crossref) else emptyList())
            // This list was already filtered once at initialization. The later filter repeats the
            // check against the current state.
            SearchTab.JOBS -> jobProviders
            SearchTab.IMAGES -> listOf(openverse, commons, googlePseImages, braveImages)
            SearchTab.VIDEOS -> listOf(youtube, dailymotion, peertube, archiveVideo, braveVideos)
            // An empty selection means every usable shorts platform.
            SearchTab.SHORTS -> shortsPlatforms
                .filter { shortsEnabled.isEmpty() || it.first in shortsEnabled }
                .flatMap { it.second }
            SearchTab.NEWS -> listOf(gnews, braveNews, hn)
            SearchTab.MAPS -> listOf(nominatim, photon)
            SearchTab.SHOPPING -> listOf(amazon, flipkart, ebay, storeLinks)
            SearchTab.WIKIPEDIA -> listOf(wikiSummary, wikipedia)
            SearchTab.COMMUNITIES -> listOf(reddit, hn, stack)
            SearchTab.LATEST -> listOf(gnews, braveNews, hn)
            SearchTab.MORE -> listOf(wikipedia, marginalia)
        }
        // Backend providers are appended after the usable() filter, so they are never checked by
        // it. backendFor returns an empty list, so today only filtered providers come back.
        return list.filter { usable(it) } + backendFor(tab)
    }

    /** Backend providers appended to every tab; currently none. */
    private fun backendFor(tab: SearchTab): List<SearchProvider> = emptyList()
}
