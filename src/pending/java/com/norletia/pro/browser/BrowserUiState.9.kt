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

data class BrowserUiState(
    val suggestions: List<Suggest.Item> = emptyList(),
    val tabs: List<BrowserTab>          = listOf(BrowserTab()),
    val activeTabId: String             = "",
    val addressText: String             = "",
    /** Monotonic marker — the Omnibox syncs its field text to [addressText]
     *  whenever this changes. */
    val omniboxRev: Int                 = 0,
    val showHome:        Boolean        = true,
    val searchEngineId:  String         = "google",
    /** UI language code. */
    val languageCode:     String        = "ko",
    /** Page-translation target language. */
    val translateLangCode: String       = "ko",
    val safeMode:        Boolean        = false,
    /** App-lock lifecycle state. */
    val safePinMode:     String         = "none",
    val safePinError:    String?        = null,
    /** True once a PIN hash has been persisted at least once — reveals "PIN 변경". */
    val safePinHasStored: Boolean       = false,
    val desktopMode:     Boolean        = false,
    val adBlock:         Boolean        = true,
    // Homepage trending topic.
    val trendingTopic:   String         = "",
    val trendingSummary: String         = "",
    val trendingThemeId: String         = "white",
    val trendingAt:      Long           = 0L,
    val highlights:              List<HighlightItem> = emptyList(),
    val highlightPage:           Int                 = 0,
    val highlightsAt:            Long                = 0L,
    val newsAt:                  Long                = 0L,
    val bookmarks:       List<Bookmark>       = emptyList(),
    val history:         List<HistoryEntry>   = emptyList(),
    val extensions:      List<ExtensionItem>  = emptyList(),
    val aiSearchMode:    Boolean         = false,
    val showEnginePicker:Boolean         = false,
    /** Language-picker bottom sheet. */
    val showLanguagePicker: Boolean      = false,
    /** Page-translation target-language picker. */
    val showTranslatePicker: Boolean     = false,
    val showTabSwitcher: Boolean         = false,
    val showMenu:        Boolean         = false,
    val menuPage:        Int             = 0,
    val nightMode:       Boolean         = false,
    val showImages:      Boolean         = true,
    val screenFilter:    Boolean         = false,
    val oneHanded:       Boolean         = false,
    val textZoomPercent: Int             = 100, // text-size setting
    val fullScreen:      Boolean         = false,
    val inPip:           Boolean         = false,
    val secureDnsRev:    Int             = 0,
    val inlineSuffix:    String          = "",
    /** Last host+path used for inline autocomplete. */
    val inlineUrl:       String          = "",
    val floatingSearch:  Boolean         = false,
    val findDialogOpen:  Boolean         = false,
    /** Non-null while the page-source viewer is open. */
    val pageSourceText:  String?         = null,
    /** Memo editor bottom sheet (the memo text + open flag). */
    val memoText:        String          = "",
    val memoOpen:        Boolean         = false,
    val toastMessage:    String?         = null,
    /** Non-null while the "copy DNS" fallback bottom sheet is open. */
    val dnsHint:         String?         = null,
    /** Active downloads: Pair<progressKey, filename>. */
    val downloads:       List<Pair<String, String>> = emptyList(),
    val downloadsOpen:   Boolean         = false,
    val savedPagesOpen:  Boolean         = false,
    /** Full-screen image viewer state. */
    val imageViewerOpen: Boolean         = false,
    val imageViewerUrls: List<String>    = emptyList(),
    /** Brightness-dim overlay alpha (0 = off). */
    val brightnessDim:   Float           = 0f,
    /** "Block this area" pick mode. */
    val blockAreaMode:   Boolean         = false,
    /** Translate source picker bottom sheet. */
    val showTranslateSheet: Boolean      = false,
    /** TTS options bottom sheet. */
    val showTtsSheet:    Boolean         = false,
    /** "Add page" destination sheet (bookmark vs shortcut). */
    val showAddPageSheet: Boolean        = false,
    val ttsEnabled:      Boolean         = false,
    val ttsSpeaking:     Boolean         = false,
    /** Bumped whenever TTS is stopped. */
    val ttsStopEpoch:    Int             = 0,
    val translateDetect: Boolean         = false,
    val translateBtnLocation: String     = "bottom-right",
    val translateBtnColor:   Long        = 0xFF1976D2L,
    /** Auto-detect: hosts where the floating translate button never appears. */
    val translateBlacklist: List<String> = emptyList(),
    /** Configurable homepage URL. */
    val homepageUrl:     String          = "norletia://home",
    /** Startup-page URL. */
    val startPageUrl:    String          = "norletia://home",
    /** User-added home shortcut tiles. */
    val homeShortcutsExtra: List<Pair<String, String>> = emptyList(),
    /** Per-site ad-block allowlist — bottom sheet state (host = shared, page = this URL only). */
    val showAdBlockSheet: Boolean        = false,
    val adAllowHosts:    Set<String>     = emptySet(),
    val adAllowPages:    Set<String>     = emptySet(),
    /** Global ad-block allowlist management sheet. */
    val showAdWhitelist: Boolean         = false,
    /** Norletia in-app search results overlay. */
    val norletiaResults:   List<SearchResultItem> = emptyList(),
    val norletiaQuery:     String          = "",
    val norletiaTab:       NorletiaResultTab = NorletiaResultTab.ALL,
    val showNorletiaResults: Boolean       = false,
    /**
     * Price-comparison query for the search overlay; per-store quotes land in
     * [shopResults]. Empty [shopQuery] = not a product query.
     */
    val shopQuery:       String          = "",
    val shopResults:     List<AResult>   = emptyList(),
    /** Per-store trace: checked / responded(+price) / not listed / unreachable. */
    val shopStatus:      List<ProviderStatus> = emptyList(),
    /** When the current fetch was measured. */
    val shopCheckedAt:   Long            = 0L,
    /** Pages exhausted — drives the page nav's 다음 button. */
    val shopExhausted:   Boolean         = false,
    /** Last feed-load failure. */
    val shopError:       String?         = null,
    val shopStores:            Set<StoreSource>  = emptySet(),
    val shopProducts:          List<Product>     = emptyList(),
    val selectedProduct:       Product?          = null,
    /** Feed controls. */
    val shopSortLowest:        Boolean           = true,   // 최저가순 vs 관련도순
    val shopFilterStore:       StoreSource?      = null,   // null = 전체 매장
    val shopMinPrice:          Int               = 0,
    val shopMaxPrice:          Int               = 0,
    /** Minimum star rating (0 = no filter). */
    val shopMinRating:         Float             = 0f,
    val shopStoresDropdownOpen: Boolean          = false,
    /** Pagination — current 1-based page + per-page size for the feed. */
    val shopPage:              Int               = 1,
    val shopPageSize:          Int               = 40,
    /** Shopping-page banners. */
    val shopBanners:           List<ShopBanner>  = emptyList(),
    /** Shopping feed — loading + has-more flags + next page. */
    val shopLoadingMore:       Boolean           = false,
    val shopHasMore:           Boolean           = true,
    val shopFeedPage:          Int               = 2,
    /** Lens — last captured image URI and OCR'd text. */
    val lensImageUri:    String?         = null,
    /** Lens chatbot — open flag + Q&A transcript (isUser, text). */
    val lensChatOpen:    Boolean         = false,
    val lensMessages:    List<Pair<Boolean, String>> = emptyList(),
    val ocrText:         String          = "",
    /** Current home background. */
    val homeBackdrop:    ThemeBackdrops.Backdrop = ThemeBackdrops.FALLBACK,
    /** Tab the user already translated. */
    val translatedTabId: String?         = null,
    val ocrBusy:         Boolean         = false,
    /** "Find in page" query. */
    val findInPage:      String?         = null,
    /** Ads blocked on the current page. */
    val blockedAds:      Int             = 0,
    /** Media streams the current page loaded — for the media badge / sheet. */
    val detectedMedia:     List<DetectedMedia> = emptyList(),
    val showMediaSheet:    Boolean             = false,
    /** Media item the quality-picker bottom sheet is open for (null = closed). */
    val downloadTarget:    DetectedMedia?      = null,
    val webViewBroken:     Boolean         = false,
    /** Flips true once the live WebView is displayed. */
    val webViewEverNeeded: Boolean         = false,
    /** Swallow WebView first-composition flashes during crash-recovery restore. */
    val suppressWebFlash:  Boolean         = false,
    /** Full URL the rebuilt WebView should navigate to after a crash. */
    val pendingNavigationUrl: String       = "",
    val webViewErrorMsg:   String          = "",
    /** Cursor overlay for the virtual-mouse mode. */
    val virtualMouse:      Boolean         = false,
    val mouseX:            Float           = 0f,
    val mouseY:            Float           = 0f,
    val mouseDragArmed:    Boolean         = false,
    val mouseDragging:     Boolean         = false,
    val mouseViewportW:    Float           = 1f,
    val mouseViewportH:    Float           = 1f,
    /** Google blocked the search query in-app — banner + handoff. */
    val googleBlockBanner: Boolean         = false,
    val googleBlockQuery:  String          = "",
    val statusMessage:     String          = "",
    /** A site challenge is active in the embedded WebView — show a hint. */
    val challengeActive:   Boolean         = false,
    /** Failed translate request — shown as an error dialog. */
    val translateErrorMessage: String?     = null,
    /** Error dialog: show 다시 시도. */
    val showTranslateRetry: Boolean        = false,
    /** Manual DNS switch bottom sheet. */
    val showDnsSheet:      Boolean         = false,
    /** Showing the history & cookie deletion warning dialog. */
    val confirmClearData:  Boolean         = false,
    /** TTS text held back until the user confirms. */
    val pendingTtsText:    String?         = null,
    /** URL to route back to after a translate error. */
    val preTranslateUrl:   String?         = null,
    /** Print was requested for the active page. */
    val pendingPrint:      Boolean         = false,
    /** Simple info dialog. */
    val infoDialogTitle:   String?         = null,
    val infoDialogBody:    String          = "",
    /** Last screenshot (gallery Uri). */
    val lastScreenshotUri: String?         = null,
    /** Page URL handed to the in-app image editor (null = closed). */
    val imageEditorUrl:    String?         = null,
    val memosByUrl:        Map<String, String> = emptyMap(),
    val blockCssByHost:    Map<String, String> = emptyMap(),
    /**
     * Sticky flag — set when the user's search query declared a target language,
     * so page-side language detection is suppressed while set.
     */
    val languageIntentActive: Boolean      = false,
    /** NORLETIA pagination — current 1-based page + per-page size. */
    val norletiaPage:      Int               = 1,
    val norletiaPageSize:  Int               = 20,
    /** AI chatbot — open flag + (isUser, text) transcript. */
    val aiChatOpen:      Boolean           = false,
    val aiChatMessages:  List<Pair<Boolean, String>> = emptyList(),
    /** AI-mode search results. */
    val aiSmartResults:  List<SearchResultItem> = emptyList(),
    /** App-owner banner. */
    val ownerBannerEnabled:  Boolean       = false,
    val ownerBannerImageUrl: String        = "",
    val ownerBannerLinkUrl:  String        = "",
    val ownerBannerTitle:    String        = "",
    val ownerBannerSubtitle: String        = "",
    /** Owner banner video URL; empty = image/title fallback. */
    val ownerBannerVideoUrl: String        = "",
    /** AI summary back returns to the normal search instead of Norletia. */
    val returnToSerp:    Boolean           = false,
    /** The AI search ran while the NORLETIA results page was open; closing AI returns there. */
    val returnToAiResults: Boolean          = false,
    /** AI chat minimized into the floating orb. */
    val aiChatMinimized: Boolean            = false,
    /**
     * Which base screen the AI chat is floating above — drives the back
     * return target. false = base Home, true = base NORLETIA.
     */
    val aiUnderShowHome: Boolean            = false,
    val aiUnderShowNorletia: Boolean          = false,
    /** Selected price ranges (min, max) for the shop filter. */
    val shopPriceRanges: Set<Pair<Int, Int>> = emptySet(),
    /** 가격대 검색 popup open/closed. */
    val shopPricePopupOpen: Boolean       = false,
    /** 스토어별 정렬 mode. */
    val shopStoreSort: String             = "",
    /** Products the user liked. */
    val likedProductIds: Set<String>      = emptySet(),
    /** Endless news feed, appended as the user scrolls.
     *  [endlessNewsPage] = next page to fetch. */
    val endlessNews: List<HighlightItem> = emptyList(),
    val endlessNewsLoading: Boolean      = false,
    val endlessNewsPage: Int             = 1,
    /** Live news category pills; "all" = no filter. */
    val newsLang:        String          = "all",
    val newsRegion:      String          = "all",
    val newsType:        String          = "all",
    /** Multi-select news category chips; empty = no filter. */
    val newsLangs:       Set<String>     = emptySet(),
    val newsRegions:     Set<String>     = emptySet(),
    val newsTypes:       Set<String>     = emptySet(),
    /** World-news layer toggle. */
    val newsWorld:       Boolean         = false,
    val newsExhausted:   Boolean         = false,
    val newsError:       String?         = null,
    val highlightsLoading: Boolean       = false,
    /** The news settings sheet is open. */
    val newsPrefsOpen:   Boolean         = false,
    /** Enabled news sources; empty = all on. */
    val newsSources:     Set<String>     = emptySet(),
    /** The top-banner video for the current page, independent of [detectedMedia]. */
    val mainVideo:        MainVideoInfo?      = null,
    /** Epoch-ms the current main video was shown. */
    val mainVideoShownAt: Long                = 0L,
    /** Whether the on-video action buttons are shown. */
    val showVideoActions: Boolean             = false,
    /** Pending site permission prompt (null = none). */
    val sitePermissionPrompt: SitePermissionPrompt? = null,
    val windowBrightness: Float             = -1f,   // -1 = follow system / auto
    val showBrightnessSheet: Boolean        = false,
    val showTextSizeSheet: Boolean          = false,
    /** Long-press image menu target (null = closed). */
    val imageMenu:       ImageMenuTarget? = null,
    /** Page source editor. */
    val sourceEditorOpen:    Boolean        = false,
    val sourceEditorText:    String?        = null,
    val sourceEditorPageUrl: String         = "",
    val jobFiltersOpen:      Boolean        = false,
    val jobFilters:          Set<String>    = emptySet(),
    /** False on cold start while tabs restore. */
    val tabsRestored:        Boolean        = false,
    /** Set right after a process death — a recovery overlay waits for the user to continue. */
    val crashRecoveryPrompt: Boolean        = false,
    /** TTS playback paused. */
    val ttsPaused:           Boolean        = false,
    val ttsIndex:            Int            = 0,
    val ttsTotal:            Int            = 0,
    val ttsRate:             Float          = 1.0f,
    /** Count of sections the block-area sweep hid on the current page. */
    val blockAreaCount:      Int            = 0,
    /** WebView rebuild generation. */
    val webViewGeneration:   Int            = 0,
    // ── Search engine ──
    val searchTab:           SearchTab      = SearchTab.ALL,
    val searchMore:          String         = "",
    val searchResults:       List<AResult>  = emptyList(),
    val searchPageStarts:    List<Int>      = emptyList(),
    val searchLoading:       Boolean        = false,
    val searchExhausted:     Boolean        = false,
    val searchError:         String?        = null,
    val searchStatus:        List<ProviderStatus> = emptyList(),
    /** Intent the engine inferred from the query — rendered in the header. */
    val searchIntentLabel:   String         = "",
    val providerKeys:        ProviderKeys  = ProviderKeys(),
    val shopCountry:           String            = "KR",
    val shopStoresEnabled:     Set<StoreSource>  = emptySet(),
    /** Shorts: enabled source platforms + logged interest topics. */
    val shortsPlatforms:       Set<String>                = emptySet(),
    val interestSummary:       List<Pair<String, Int>>    = emptyList(),
    /** Shorts the user liked / saved. */
    val likedShorts:           Set<String>       = emptySet(),
    val savedShorts:           Set<String>       = emptySet(),
)
