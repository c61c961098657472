package com.norletia.pro.browser

import com.norletia.pro.data.model.NorletiaResultTab
import com.norletia.pro.data.model.Product
import com.norletia.pro.data.model.SearchResultItem
import com.norletia.pro.data.model.StoreSource
import com.norletia.pro.home.HighlightItem
import com.norletia.pro.media.DetectedMedia
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ProviderKeys
import com.norletia.pro.search.engine.ProviderStatus
import com.norletia.pro.search.engine.SearchTab
import com.norletia.pro.ui.theme.ThemeBackdrops

data class BrowserUiState(
    val showTabSwitcher: Boolean = false,
    val showMenu: Boolean = false,
    val menuPage: Int = 0,
    val nightMode: Boolean = false,
    val showImages: Boolean = false,
    val screenFilter: Boolean = false,
    val oneHanded: Boolean = false,
    val textZoomPercent: Int = 0,
    val fullScreen: Boolean = false,
    val inPip: Boolean = false,
    val secureDnsRev: Int = 0,
    val inlineSuffix: String? = null,
    val inlineUrl: String? = null,
    val floatingSearch: Boolean = false,
    val findDialogOpen: Boolean = false,
    val pageSourceText: String? = null,
    val memoText: String? = null,
    val memoOpen: Boolean = false,
    val toastMessage: String? = null,
    val dnsHint: String? = null,
    val downloads: List<Pair<String, String>>? = null,
    val downloadsOpen: Boolean = false,
    val savedPagesOpen: Boolean = false,
    val imageViewerOpen: Boolean = false,
    val imageViewerUrls: List<String>? = null,
    val brightnessDim: Float = 0f,
    val blockAreaMode: Boolean = false,
    val showTranslateSheet: Boolean = false,
    val showTtsSheet: Boolean = false,
    val showAddPageSheet: Boolean = false,
    val ttsEnabled: Boolean = false,
    val ttsSpeaking: Boolean = false,
    val ttsStopEpoch: Int = 0,
    val translateDetect: Boolean = false,
    val translateBtnLocation: String? = null,
    val translateBtnColor: Long = 0L,
    val translateBlacklist: List<String>? = null,
    val homepageUrl: String? = null,
    val startPageUrl: String? = null,
    val homeShortcutsExtra: List<Pair<String, String>>? = null,
    val showAdBlockSheet: Boolean = false,
    val adAllowHosts: Set<String>? = null,
    val adAllowPages: Set<String>? = null,
    val showAdWhitelist: Boolean = false,
    val norletiaResults: List<SearchResultItem>? = null,
    val norletiaQuery: String? = null,
    val norletiaTab: NorletiaResultTab? = null,
    val showNorletiaResults: Boolean = false,

    val shopQuery: String? = null,
    val shopResults: List<AResult>? = null,
    val shopStatus: List<ProviderStatus>? = null,
    val shopCheckedAt: Long = 0L,
    val shopExhausted: Boolean = false,
    val shopError: String? = null,
    val shopStores: Set<StoreSource>? = null,

    val shopProducts: List<Product>? = null,
    val selectedProduct: Product? = null,
    val shopSortLowest: Boolean = false,
    val shopFilterStore: StoreSource? = null,
    val shopMinPrice: Int = 0,
    val shopMaxPrice: Int = 0,
    val shopMinRating: Float = 0f,
    val shopStoresDropdownOpen: Boolean = false,
    val shopPage: Int = 0,
    val shopPageSize: Int = 0,
    val shopBanners: List<ShopBanner>? = null,
    val shopLoadingMore: Boolean = false,
    val shopHasMore: Boolean = false,
    val shopFeedPage: Int = 0,

    val lensImageUri: String? = null,
    val lensChatOpen: Boolean = false,
    val lensMessages: List<Pair<Boolean, String>>? = null,
    val ocrText: String? = null,
    val homeBackdrop: ThemeBackdrops.Backdrop? = null,
    val translatedTabId: String? = null,
    val ocrBusy: Boolean = false,

    val findInPage: String? = null,
    val blockedAds: Int = 0,

    val detectedMedia: List<DetectedMedia>? = null,
    val showMediaSheet: Boolean = false,
    val downloadTarget: DetectedMedia? = null,

    val webViewBroken: Boolean = false,
    val webViewEverNeeded: Boolean = false,
    val suppressWebFlash: Boolean = false,
    val pendingNavigationUrl: String? = null,

    val webViewErrorMsg: String? = null,

    val virtualMouse: Boolean = false,
    val mouseX: Float = 0f,
    val mouseY: Float = 0f,

    val mouseDragArmed: Boolean = false,
    val mouseDragging: Boolean = false,

    val mouseViewportW: Float = 0f,
    val mouseViewportH: Float = 0f,

    val googleBlockBanner: Boolean = false,
    val googleBlockQuery: String? = null,

    val statusMessage: String? = null,

    val challengeActive: Boolean = false,

    val translateErrorMessage: String? = null,
    val showTranslateRetry: Boolean = false,

    val showDnsSheet: Boolean = false,

    val confirmClearData: Boolean = false,

    val pendingTtsText: String? = null,
    val preTranslateUrl: String? = null,
    val pendingPrint: Boolean = false,
    val infoDialogTitle: String? = null,
    val infoDialogBody: String? = null,
    val lastScreenshotUri: String? = null,
    val imageEditorUrl: String? = null,

    val memosByUrl: Map<String, String>? = null,

    val blockCssByHost: Map<String, String>? = null,

    val languageIntentActive: Boolean = false,

    val norletiaPage: Int = 0,
    val norletiaPageSize: Int = 0,

    val aiChatOpen: Boolean = false,
    val aiChatMessages: List<Pair<Boolean, String>>? = null,
    val aiSmartResults: List<SearchResultItem>? = null,

    val ownerBannerEnabled: Boolean = false,
    val ownerBannerImageUrl: String? = null,
    val ownerBannerLinkUrl: String? = null,
    val ownerBannerTitle: String? = null,
    val ownerBannerSubtitle: String? = null,
    val ownerBannerVideoUrl: String? = null,
    val returnToSerp: Boolean = false,
    val returnToAiResults: Boolean = false,
    val aiChatMinimized: Boolean = false,
    val aiUnderShowHome: Boolean = false,
    val aiUnderShowNorletia: Boolean = false,

    val shopPriceRanges: Set<Pair<Int, Int>>? = null,

    val shopPricePopupOpen: Boolean = false,

    val shopStoreSort: String? = null,

    val likedProductIds: Set<String>? = null,

    val endlessNews: List<HighlightItem>? = null,
    val endlessNewsLoading: Boolean = false,
    val endlessNewsPage: Int = 0,
    val newsLang: String = "",
    val newsRegion: String = "",
    val newsType: String = "",
    val newsLangs: Set<String> = emptySet(),
    val newsRegions: Set<String> = emptySet(),
    val newsTypes: Set<String> = emptySet(),
    val newsWorld: Boolean = false,
    val newsExhausted: Boolean = false,
    val newsError: String = "",
    val highlightsLoading: Boolean = false,
    val newsPrefsOpen: Boolean = false,
    val newsSources: Set<String> = emptySet(),
    val mainVideo: MainVideoInfo? = null,
    val mainVideoShownAt: Long = 0L,
    val showVideoActions: Boolean = false,
    val sitePermissionPrompt: SitePermissionPrompt? = null,
    val windowBrightness: Float = -1f,
    val showBrightnessSheet: Boolean = false,
    val showTextSizeSheet: Boolean = false,
    val imageMenu: ImageMenuTarget? = null,
    val sourceEditorOpen: Boolean = false,
    val sourceEditorText: String = "",
    val sourceEditorPageUrl: String = "",
    val jobFiltersOpen: Boolean = false,
    val jobFilters: Set<String> = emptySet(),
    val tabsRestored: Boolean = false,
    val crashRecoveryPrompt: Boolean = false,
    val ttsPaused: Boolean = false,
    val ttsIndex: Int = -1,
    val ttsTotal: Int = 0,
    val ttsRate: Float = 1f,
    val blockAreaCount: Int = 0,
    val webViewGeneration: Int = 0,
    val searchTab: SearchTab? = null,
    val searchMore: String = "",
    val searchResults: List<AResult>? = null,
    val searchPageStarts: List<Int> = emptyList(),
    val searchLoading: Boolean = false,
    val searchExhausted: Boolean = false,
    val searchError: String = "",
    val searchStatus: List<ProviderStatus> = emptyList(),
    val searchIntentLabel: String = "",
    val providerKeys: ProviderKeys? = null,
    val shopCountry: String = "",
    val shopStoresEnabled: Set<String> = emptySet(),
    val shortsPlatforms: Set<String> = emptySet(),
    val interestSummary: List<Pair<String, Double>> = emptyList(),
    val likedShorts: Set<String> = emptySet(),
    val savedShorts: Set<String> = emptySet()
)
