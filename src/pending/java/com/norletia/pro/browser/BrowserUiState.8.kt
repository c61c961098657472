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
import com.norletia.pro.search.Suggest
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ProviderStatus
import com.norletia.pro.ui.theme.ThemeBackdrops

// Immutable UI state of the browser screen; equality compares every field.
data class BrowserUiState(
    val suggestions: List<Suggest.Item> = emptyList(),
    val tabs: List<BrowserTab> = listOf(BrowserTab()),
    val activeTabId: String = tabs.first().id,
    val addressText: String = "",
    /** Revision counter of the omnibox text. */
    val omniboxRev: Int = 0,
    val showHome: Boolean = true,
    val searchEngineId: String = "google",
    val languageCode: String = "default",
    val translateLangCode: String = "en",
    val safeMode: Boolean = false,
    val safePinMode: String = "off",
    val safePinError: String = "",
    val safePinHasStored: Boolean = false,
    val desktopMode: Boolean = false,
    val adBlock: Boolean = true,
    val trendingTopic: String = "",
    val trendingSummary: String = "",
    val trendingThemeId: String = "",
    val trendingAt: Long = 0L,
    val highlights: List<HighlightItem> = emptyList(),
    val highlightPage: Int = 0,
    val highlightsAt: Long = 0L,
    val newsAt: Long = 0L,
    val bookmarks: List<Bookmark> = emptyList(),
    val history: List<HistoryEntry> = emptyList(),
    val extensions: List<ExtensionItem> = emptyList(),
    val aiSearchMode: Boolean = false,
    val norletiaPage: Int = 0,
    val norletiaPageSize: Int = 20,
    /** AI chat assistant overlay (Norletia). */
    val aiChatOpen: Boolean = false,
    val aiChatMessages: List<Pair<Boolean, String>> = emptyList(),
    val aiSmartResults: List<SearchResultItem> = emptyList(),
    val languageIntentActive: Boolean = false,
    val showEnginePicker: Boolean = false,
    val showLanguagePicker: Boolean = false,
    val showTranslatePicker: Boolean = false,
    val showTabSwitcher: Boolean = false,
    val showMenu: Boolean = false,
    /** Page of the bottom-sheet menu. */
    val menuPage: Int = 0,
    val nightMode: Boolean = false,
    val showImages: Boolean = true,
    /** Reader / low-light screen tint. */
    val screenFilter: Boolean = false,
    /** One-handed UI mode. */
    val oneHanded: Boolean = false,
    /** WebView text zoom in percent. */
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
    val ttsEnabled: Boolean = true,
    /** True while text-to-speech is speaking. */
    val ttsSpeaking: Boolean = false,
    /** Bumped on each text-to-speech stop. */
    val ttsStopEpoch: Int = 0,
    val translateDetect: Boolean = true,
    val translateBtnLocation: String = "bottom_right",
    val translateBtnColor: Long = 0xFF4285F4,
    val translateBlacklist: List<String> = emptyList(),
    val homepageUrl: String = "about:blank",
    /** Page opened on launch (empty = default start page). */
    val startPageUrl: String = "",
    /** User-added shortcuts shown on the home page. */
    val homeShortcutsExtra: List<Pair<String, String>> = emptyList(),
    val showAdBlockSheet: Boolean = false,
    val adAllowHosts: Set<String> = emptySet(),
    val adAllowPages: Set<String> = emptySet(),
    val showAdWhitelist: Boolean = false,
    // Norletia search results page.
    val norletiaResults: List<SearchResultItem> = emptyList(),
    val norletiaQuery: String = "",
    val norletiaTab: NorletiaResultTab = NorletiaResultTab.WEB,
    val showNorletiaResults: Boolean = false,
    // Norletia Shop page.
    val shopQuery: String = "",
    val shopResults: List<AResult> = emptyList(),
    val shopStatus: List<ProviderStatus> = emptyList(),
    val shopCheckedAt: Long = 0L,
    val shopExhausted: Boolean = false,
    val shopError: String = "",
    val shopPriceRanges: Set<com.norletia.pro.ui.products.ProductPriceRange> = emptySet(),
    val shopPricePopupOpen: Boolean = false,
    val shopStores: Set<StoreSource> = emptySet(),
    val shopProducts: List<Product> = emptyList(),
    val selectedProduct: Product? = null,
    val shopSortLowest: Boolean = true,
    /** Store filter on the results grid (null = all). */
    val shopFilterStore: StoreSource? = null,
    /** Price range filter. */
    val shopMinPrice: Int = 0,
    val shopMaxPrice: Int = 3_000_000,
    val shopMinRating: Float = 0f,
    val shopStoresDropdownOpen: Boolean = false,
    val shopPage: Int = 0,
    val shopPageSize: Int = 24,
    val shopStoreSort: String = "price_low",
    /** Banners shown on the shop feed. */
    val shopBanners: List<ShopBanner> = emptyList(),
    val shopLoadingMore: Boolean = false,
    val shopHasMore: Boolean = true,
    val shopFeedPage: Int = 0,
    val jobFilters: List<String> = emptyList(),
    val jobFiltersOpen: Boolean = false,
    val lensImageUri: String = "",
    val lensChatOpen: Boolean = false,
    val lensMessages: List<Pair<Boolean, String>> = emptyList(),
    val ocrText: String = "",
    val homeBackdrop: ThemeBackdrops.Backdrop? = null,
    val translatedTabId: String = "",
    val ocrBusy: Boolean = false,
    val findInPage: String = "",
    val blockedAds: Int = 0,
    /** True once the tabs have been restored from saved state. */
    val tabsRestored: Boolean = false,
    /** Crash-recovery sheet after an abnormal process exit. */
    val crashRecoveryPrompt: Boolean = false,
    /** Media detected on the current page. */
    val detectedMedia: List<com.norletia.pro.media.DetectedMedia> = emptyList(),
    val showMediaSheet: Boolean = false,
    /** Detected item chosen for download. */
    val downloadTarget: com.norletia.pro.media.DetectedMedia? = null,
    val webViewBroken: Boolean = false,
    /** True once a navigation has needed the WebView. */
    val webViewEverNeeded: Boolean = false,
    /** One-shot flag that suppresses the next WebView mount flash. */
    val suppressWebFlash: Boolean = false,
    /** URL waiting to be loaded once a working WebView is mounted. */
    val pendingNavigationUrl: String = "",
    /** Short on-screen error text shown by the fallback WebView. */
    val webViewErrorMsg: String = "",
    /** Virtual mouse pointer and its drag state. */
    val virtualMouse: Boolean = false,
    val mouseX: Float = 0f,
    val mouseY: Float = 0f,
    val mouseDragArmed: Boolean = false,
    val mouseDragging: Boolean = false,
    val mouseViewportW: Float = 0f,
    val mouseViewportH: Float = 0f,
    /** Hint shown when Google blocks the search. */
    val googleBlockBanner: Boolean = false,
    val googleBlockQuery: String = "",
    /** Short, transient status notice. */
    val statusMessage: String = "",
    /** Google sign-in / captcha challenge page is showing. */
    val challengeActive: Boolean = false,
    /** Last translation engine error for Retry / status line. */
    val translateErrorMessage: String = "",
    val showTranslateRetry: Boolean = false,
    val showDnsSheet: Boolean = false,
    /** Pending destructive confirm (full data wipe). */
    val confirmClearData: Boolean = false,
    val pendingTtsText: String = "",
    val preTranslateUrl: String = "",
    val pendingPrint: Boolean = false,
    /** Simple info dialog. */
    val infoDialogTitle: String = "",
    val infoDialogBody: String = "",
    val lastScreenshotUri: String = "",
    val imageEditorUrl: String = "",
    /** Per-URL notes. */
    val memosByUrl: Map<String, String> = emptyMap(),
    /** Cosmetic blocking CSS per host. */
    val blockCssByHost: Map<String, String> = emptyMap(),
    /** Owner banner on the norletia results page. */
    val ownerBannerTitle: String? = null,
    val ownerBannerSubtitle: String? = null,
    val ownerBannerImageUrl: String? = null,
    val ownerBannerLinkUrl: String? = null,
    val ownerBannerVideoUrl: String? = null,
    val ownerBannerEnabled: Boolean = false,
    val returnToSerp: Boolean = false,
    val returnToAiResults: Boolean = false,
    /** AI assistant minimized. */
    val aiChatMinimized: Boolean = false,
    val aiUnderShowHome: Boolean = false,
    val aiUnderShowNorletia: Boolean = false,
    val showVideoActions: Boolean = false,
    val sitePermissionPrompt: String? = null,
    val windowBrightness: Float = -1f,
    val showBrightnessSheet: Boolean = false,
    val showTextSizeSheet: Boolean = false,
    val imageMenu: String? = null,
    val sourceEditorOpen: Boolean = false,
    val sourceEditorText: String = "",
    val sourceEditorPageUrl: String = "",
    /** WebView remount key. */
    val webViewGeneration: Int = 0,
    /** Chunked TTS detail */
    val ttsPaused: Boolean = false,
    val ttsIndex: Int = 0,
    val ttsTotal: Int = 0,
    val ttsRate: Float = 1f,
    val blockAreaCount: Int = 0,
    val searchTab: String = "All",
    val searchMore: Boolean = false,
    val searchResults: List<com.norletia.pro.search.engine.AResult> = emptyList(),
    /** Start indexes of the loaded result pages. */
    val searchPageStarts: List<Int> = emptyList(),
    val searchLoading: Boolean = false,
    val searchExhausted: Boolean = false,
    val searchError: String = "",
    val searchStatus: List<com.norletia.pro.search.engine.ProviderStatus> = emptyList(),
    val searchIntentLabel: String = "",
    val providerKeys: Map<String, String> = emptyMap(),
    val shopCountry: String = "",
    val shopStoresEnabled: Set<String> = emptySet(),
    val shortsPlatforms: Set<String> = emptySet(),
    val interestSummary: String = "",
    val likedShorts: List<String> = emptyList(),
    val savedShorts: List<String> = emptyList(),
    val likedProductIds: Set<String> = emptySet(),
    // --- Shorts tab: endless news feed -----------------
    val endlessNews: List<String> = emptyList(),
    val endlessNewsLoading: Boolean = false,
    val endlessNewsPage: Int = 1,
    val newsLang: String = "English",
    val newsRegion: String = "Global",
    val newsType: String = "Entertainment",
    val newsLangs: List<String> = emptyList(),
    val newsRegions: List<String> = emptyList(),
    val newsTypes: List<String> = emptyList(),
    /** World news toggle. */
    val newsWorld: Boolean = false,
    val newsExhausted: Boolean = false,
    val newsError: String? = null,
    val highlightsLoading: Boolean = false,
    // Chosen news sources.
    val newsSources: List<String> = emptyList(),
    val newsPrefsOpen: Boolean = false,
    /** Main video on the page. */
    val mainVideo: String? = null,
    /** Time when [mainVideo] was last shown. */
    val mainVideoShownAt: Long = 0L,
)
