package com.norletia.pro.browser

import com.norletia.pro.data.model.NorletiaResultTab
import com.norletia.pro.data.model.Bookmark
import com.norletia.pro.data.model.BrowserTab
import com.norletia.pro.data.model.ExtensionItem
import com.norletia.pro.data.model.HistoryEntry
import com.norletia.pro.data.model.Product
import com.norletia.pro.data.model.SearchResultItem
import com.norletia.pro.data.model.StoreSource
import com.norletia.pro.home.HighlightItem
import com.norletia.pro.media.DetectedMedia
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.search.Suggest
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ProviderKeys
import com.norletia.pro.search.engine.ProviderStatus
import com.norletia.pro.search.engine.SearchTab
import com.norletia.pro.ui.theme.ThemeBackdrops

/**
 * Immutable snapshot of everything the browser screen needs to render.
 */
data class BrowserUiState(
    val suggestions: List<Suggest.Item> = emptyList(),
    val tabs: List<BrowserTab> = listOf(BrowserTab(id = "main")),
    val activeTabId: String = "main",
    val addressText: String = "",
    val omniboxRev: Int = 0,
    val showHome: Boolean = true,
    val searchEngineId: String = "google",
    val languageCode: String = "en-US",
    val translateLangCode: String = "",
    val safeMode: Boolean = true,
    val safePinMode: String = "off",
    val safePinError: String = "",
    val safePinHasStored: Boolean = false,
    val desktopMode: Boolean = false,
    val adBlock: Boolean = true,
    val trendingTopic: String = "",
    val trendingSummary: String = "", // news sentence about the trending topic
    val trendingThemeId: String = "", // homepage theme the topic maps to
    val trendingAt: Long = 0,
    val highlights: List<HighlightItem> = emptyList(),
    val highlightPage: Int = 0,
    val highlightsAt: Long = 0,
    val newsAt: Long = 0,
    val bookmarks: List<Bookmark> = emptyList(),
    val history: List<HistoryEntry> = emptyList(),
    val saveHistory: Boolean = true,
    val extensions: List<ExtensionItem> = emptyList(),
    val aiSearchMode: Boolean = false,
    val showEnginePicker: Boolean = false,
    val showLanguagePicker: Boolean = false,
    val showTranslatePicker: Boolean = false,
    val showTabSwitcher: Boolean = false,
    val showMenu: Boolean = false,
    val menuPage: Int = 0,
    val nightMode: Boolean = false,
    val showImages: Boolean = true,
    val screenFilter: Boolean = false,
    val oneHanded: Boolean = false,
    val textZoomPercent: Int = 100,
    val fullScreen: Boolean = false,
    val inPip: Boolean = false,
    val secureDnsRev: Int = 0,
    val inlineSuffix: String = "",
    val inlineUrl: String = "",
    val floatingSearch: Boolean = false,
    val findDialogOpen: Boolean = false,
    val pageSourceText: String = "",
    val memoText: String = "",
    val memoOpen: Boolean = false,
    val toastMessage: String = "",
    val dnsHint: String = "",
    val downloads: List<Pair<String, String>> = emptyList(),
    val downloadsOpen: Boolean = false,
    val savedPagesOpen: Boolean = false,
    val imageViewerOpen: Boolean = false,
    val imageViewerUrls: List<String> = emptyList(),
    val brightnessDim: Float = 0f,
    val blockAreaMode: Boolean = false,
    val showTranslateSheet: Boolean = false,
    val showTtsSheet: Boolean = false,
    val showAddPageSheet: Boolean = false,
    val ttsEnabled: Boolean = false,
    val ttsSpeaking: Boolean = false,
    val ttsStopEpoch: Int = 0,
    val translateDetect: Boolean = false,
    val translateBtnLocation: String = "toolbar",
    val translateBtnColor: Long = 0x00000000L,
    val translateBlacklist: List<String> = emptyList(),
    val homepageUrl: String = "",
    val startPageUrl: String = "",
    val homeShortcutsExtra: List<Pair<String, String>> = emptyList(),
    val showAdBlockSheet: Boolean = false,
    val adAllowHosts: Set<String> = emptySet(),
    val adAllowPages: Set<String> = emptySet(),
    val showAdWhitelist: Boolean = false,
    // Norletia-branded results
    val norletiaResults: List<SearchResultItem> = emptyList(),
    val norletiaQuery: String = "",
    val norletiaTab: NorletiaResultTab = NorletiaResultTab.ALL,
    val showNorletiaResults: Boolean = false,
    // Norletia Shopping
    val shopQuery: String = "",
    val shopResults: List<AResult> = emptyList(),
    val shopStatus: List<ProviderStatus> = emptyList(),
    val shopCheckedAt: Long = 0L,
    val shopExhausted: Boolean = false,
    val shopError: String? = null,
    val shopStores: Set<StoreSource> = setOf(StoreSource.AMAZON_IN, StoreSource.FLIPKART),
    val shopProducts: List<Product> = emptyList(),
    val selectedProduct: Product? = null,
    val shopSortLowest: Boolean = false,
    val shopFilterStore: StoreSource? = null,
    val shopMinPrice: Int = 0,
    val shopMaxPrice: Int = 0,
    val shopMinRating: Float = 0f,
    val shopStoresDropdownOpen: Boolean = false,
    val shopPage: Int = 0,
    val shopPageSize: Int = 5,
    val shopBanners: List<ShopBanner> = emptyList(),
    val shopLoadingMore: Boolean = false,
    val shopHasMore: Boolean = false,
    val shopFeedPage: Int = 0,
    val lensImageUri: String = "",
    val lensChatOpen: Boolean = false,
    val lensMessages: List<Pair<Boolean, String>> = emptyList(), // (isUser, text)
    val ocrText: String = "",
    val homeBackdrop: com.norletia.pro.ui.theme.ThemeBackdrops.Backdrop? = null,
    val translatedTabId: String = "",
    val ocrBusy: Boolean = false,
    val findInPage: String = "",
    val blockedAds: Int = 0,
    // media sniffing
    val detectedMedia: List<DetectedMedia> = emptyList(),
    val showMediaSheet: Boolean = false,
    val downloadTarget: DetectedMedia? = null,
    // WebView component detection / reinstall flow
    val webViewBroken: Boolean = false,
    val webViewEverNeeded: Boolean = false, // true once any real page is opened
    // Suppresses a brief WebView flash while the results page is opening.
    val suppressWebFlash: Boolean = false,
    val pendingNavigationUrl: String = "", // page the user was navigating to when WebView failed
    val webViewErrorMsg: String = "", // reason why WebView broke
    // Virtual mouse overlay (floating on-screen pointer)
    val virtualMouse: Boolean = false,
    val mouseX: Float = -1f, // -1 = not yet positioned
    val mouseY: Float = -1f,
    val mouseDragArmed: Boolean = false, // hold left-drag arm/disarm
    val mouseDragging: Boolean = false,
    val mouseViewportW: Float = 0f,
    val mouseViewportH: Float = 0f,
    val googleBlockBanner: Boolean = false, // shown when Google blocks the in-app search
    val googleBlockQuery: String = "",
    // one-shot transient status message
    val statusMessage: String = "",
    val challengeActive: Boolean = false, // Cloudflare/DDoS interstitial currently showing
    val translateErrorMessage: String = "", // message for a failed translation
    val showTranslateRetry: Boolean = false, // show Retry/Cancel after translation fails
    val showDnsSheet: Boolean = false, // DNS-over-HTTPS provider picker
    val confirmClearData: Boolean = false, // "what to clear" dialog
    val pendingTtsText: String = "", // cached visible text awaiting TTS options sheet (empty = none pending)
    val preTranslateUrl: String = "", // URL before translation — used to restore when reverting
    val pendingPrint: Boolean = false, // print requested before the page loaded
    val infoDialogTitle: String = "", // title for info dialogs — empty = hidden
    val infoDialogBody: String = "",
    val lastScreenshotUri: String = "", // path of the last screenshot saved
    val imageEditorUrl: String = "", // URL of image queued for the editor
    val memosByUrl: Map<String, String> = emptyMap(),
    val blockCssByHost: Map<String, String> = emptyMap(),
    val languageIntentActive: Boolean = false, // the current query carries a language intent
    val norletiaPage: Int = 1,   // current results page loaded
    val norletiaPageSize: Int = 10, // results rendered per page
    val aiChatOpen: Boolean = false, // chat bot overlay
    val aiChatMessages: List<Pair<Boolean, String>> = emptyList(), // (isUser, text)
    val aiSmartResults: List<SearchResultItem> = emptyList(), // latest smart-search result set
    val ownerBannerEnabled: Boolean = false,
    val ownerBannerImageUrl: String = "",
    val ownerBannerLinkUrl: String = "",
    val ownerBannerTitle: String = "",
    val ownerBannerSubtitle: String = "",
    val ownerBannerVideoUrl: String = "",
    val returnToSerp: Boolean = false, // tapping a result hid the results page — Back restores it
    val returnToAiResults: Boolean = false, // tapping a result hid the AI results sheet — Back restores it
    // ── Main view under the AI-chat full-screen overlay ──
    // Snapshot of the view the user left, so closing the chat reveals that same screen.
    val aiUnderShowHome: Boolean = true,
    val aiUnderShowNorletia: Boolean = false,
    // ── Smart shopping ──
    /** Active price-range filters (min..max). Empty = any price. */
    val shopPriceRanges: Set<Pair<Int, Int>> = emptySet(),
    val shopPricePopupOpen: Boolean = false,
    /** Dropdown store chip selection. */
    val shopStoreSort: String = "all",
    /** Liked products (hearted cards). */
    val likedProductIds: Set<String> = emptySet(),
    // ── Endless news feed ──
    val endlessNews: List<HighlightItem> = emptyList(),
    val endlessNewsLoading: Boolean = false,
    val endlessNewsPage: Int = 0,
    val newsLang: String = "en", // news display language
    val newsRegion: String = "IN", // region of the news feed
    val newsType: String = "", // news category filter; "" = all
    val newsLangs: Set<String> = emptySet(), // News lang popup checkboxes
    val newsRegions: Set<String> = emptySet(), // News region popup checkboxes
    val newsTypes: Set<String> = emptySet(), // News type popup checkboxes
    val newsWorld: Boolean = true,
    val newsExhausted: Boolean = false,
    val newsError: String = "",
    /** True while the home highlights (trending) are loading. */
    val highlightsLoading: Boolean = false,
    val newsPrefsOpen: Boolean = false, // News-prefs popup (language / region / type filters)
    val newsSources: Set<String> = emptySet(), // selected preferred news sources
    // ── Main-video metadata overlay ──
    /** Metadata for the video currently on screen. */
    val mainVideo: MainVideoInfo? = null,
    val mainVideoShownAt: Long = 0L,
    val showVideoActions: Boolean = false,
    // ── Site permission prompt ──
    /** A site just asked for a browser permission. Null when nothing is pending. */
    val sitePermissionPrompt: SitePermissionPrompt? = null,
    // ── Brightness ──
    val windowBrightness: Float = 0.5f, // current window brightness
    val showBrightnessSheet: Boolean = false,
    val showTextSizeSheet: Boolean = false,
    // ── Image-interaction menu ──
    val imageMenu: ImageMenuTarget? = null, // long-press image menu (null = closed)
    val sourceEditorOpen: Boolean = false,
    val sourceEditorText: String = "",
    val sourceEditorPageUrl: String = "",
    // ── Job keyword filters ──
    val jobFiltersOpen: Boolean = false,        // filter sheet visibility
    /** Words/phrases to exclude from Job shorts. */
    val jobFilters: Set<String> = emptySet(),
    // ── Tab session restore ──
    val tabsRestored: Boolean = false,
    // ── Crash recovery ──
    val crashRecoveryPrompt: Boolean = false,
    // ── TTS advanced (pause/resume + chunk progress + speed) ──
    val ttsPaused: Boolean = false,
    val ttsIndex: Int = 0,
    val ttsTotal: Int = 0,
    val ttsRate: Float = 1.0f,               // playback speed
    val blockAreaCount: Int = 0, // number of active block-area rules
    // ── Bumping this forces Compose to recreate the WebView. ──
    val webViewGeneration: Int = 0,
    // ── Norletia multi-engine search ──
    val searchTab: SearchTab = SearchTab.ALL,     // result-page vertical tab
    val searchMore: String = "",
    val searchResults: List<AResult> = emptyList(),
    val searchPageStarts: List<Int> = emptyList(),        // per-fetch start index to page forward from
    val searchLoading: Boolean = false,
    val searchExhausted: Boolean = false,
    val searchError: String = "",
    val searchStatus: List<ProviderStatus> = emptyList(), // per-engine status
    val searchIntentLabel: String = "",
    // ── Settings mirrors ──
    val providerKeys: ProviderKeys = ProviderKeys(),
    val shopCountry: String = "",
    val shopStoresEnabled: Set<String> = emptySet(),                      // Shopping tab — store checkboxes
    val shortsPlatforms: Set<String> = emptySet(),                        // Shorts pill — platform picker
    // ── Conversational memory tab ──
    /** Top interest topics (topic → score). */
    val interestSummary: List<Pair<String, Double>> = emptyList(),
    /** Shorts the user liked. */
    val likedShorts: Set<String> = emptySet(),
    /** Shorts the user saved. */
    val savedShorts: Set<String> = emptySet(),
    val aiChatMinimized: Boolean = false,
    val formData: Map<String, String> = emptyMap(),
    val passwords: Map<String, String> = emptyMap(),
    val drmWvBackendText: String = "",
    val trPhase: String? = null,
    val batteryLimit: Long = 0L,
    val gooBoostDomains: Set<String> = emptySet(),
    val isPaywallActive: Boolean = false,
    val isSentinelActive: Boolean = false,
    val sessionLogs: String = "",
    val transportMode: String = "",
    val closedTabs: List<BrowserTab> = emptyList(),
    val sourceEditorBlobUrl: String? = null,
    val sourceEditorNotice: String = "",
    val autoTranslate: Boolean = false,
    val explanationAudio: Int = 0,
) {
    // When activeTabId names no tab, this falls back to the first tab instead of returning null.
    // tabs must therefore never be empty, because first() throws NoSuchElementException on an
    // empty list.
    val tab: BrowserTab get() = tabs.find { it.id == activeTabId } ?: tabs.first()

    val fabHidden: Boolean get() = false

    // Both URLs go through UrlUtils.normalize, so the active tab counts as the start page whenever
    // its normalized URL equals the normalized startPageUrl. showHome must also be true, so a tab
    // that navigated away and back to the start URL while home is hidden does not count.
    val isNewTabPage: Boolean get() =
        showHome && UrlUtils.normalize(tab.url) == UrlUtils.normalize(startPageUrl)

    // If the active tab's URL yields a blank host, the host is taken from the typed addressText
    // instead. The result is blank when neither one has a host.
    val currentHost: String get() =
        UrlUtils.hostOf(tab.url).ifBlank { UrlUtils.hostOf(addressText) }

    // The button is hidden for the tab already recorded as translated and for shop pages.
    // addressText is normalized before the shop check but tab.url is passed as stored, so either
    // form can match.
    val hideTranslationFab: Boolean get() =
        translatedTabId == activeTabId ||
            UrlUtils.isNorletiaShopUrl(tab.url) ||
            UrlUtils.isNorletiaShopUrl(UrlUtils.normalize(addressText))

    // Returns selectedProduct unchanged.
    val focusedProduct: Product? get() = selectedProduct
}
