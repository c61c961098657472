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
import com.norletia.pro.search.Suggest
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ProviderKeys
import com.norletia.pro.search.engine.ProviderStatus
import com.norletia.pro.ui.theme.ThemeBackdrops

/**
 * Immutable screen state that changes only through copy(). The defaults are consistent with each
 * other: activeTabId "home" names the one default tab, and addressText, inlineUrl and startPageUrl
 * all start at HOME_URL. Any change to the default tab list must keep activeTabId pointing at one
 * of its ids.
 */
data class BrowserUiState(
    val suggestions: List<Suggest.Item> = emptyList(),
    val tabs: List<BrowserTab> = listOf(
        BrowserTab("home", HOME_URL, "Norletia"),
    ),
    val activeTabId: String = "home",
    val addressText: String = HOME_URL,
    val omniboxRev: Int = 0,
    val showHome: Boolean = true,
    val searchEngineId: String = "norletia",
    val languageCode: String = "es",
    val translateLangCode: String = "en",
    val safeMode: Boolean = false,
    val safePinMode: String = "none",
    val safePinError: String? = null,
    val safePinHasStored: Boolean = false,
    val desktopMode: Boolean = false,
    val adBlock: Boolean = true,
    val trendingTopic: String = "",
    val trendingSummary: String = "",
    val trendingThemeId: String = "nebula",
    val trendingAt: Long = 0L,
    val highlights: List<HighlightItem> = emptyList(),
    val highlightPage: Int = 0,
    val highlightsAt: Long = 0L,
    val newsAt: Long = 0L,
    val bookmarks: List<Bookmark> = emptyList(),
    val history: List<HistoryEntry> = emptyList(),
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
    val inlineUrl: String = HOME_URL,
    val floatingSearch: Boolean = false,
    val findDialogOpen: Boolean = false,
    val pageSourceText: String? = null,
    val memoText: String = "",
    val memoOpen: Boolean = false,
    val toastMessage: String = "",
    val dnsHint: String = "",
    val downloads: List<Pair<String, String>> = emptyList(),
    val downloadsOpen: Boolean = false,
    val savedPagesOpen: Boolean = false,
    val imageViewerOpen: Boolean = false,
    val imageViewerUrls: List<String> = emptyList(),
    val brightnessDim: Float = 0.92f,
    val blockAreaMode: Boolean = false,
    val showTranslateSheet: Boolean = false,
    val showTtsSheet: Boolean = false,
    val showAddPageSheet: Boolean = false,
    val ttsEnabled: Boolean = false,
    val ttsSpeaking: Boolean = false,
    val ttsStopEpoch: Int = 0,
    val translateDetect: Boolean = true,
    val translateBtnLocation: String = "bottom",
    val translateBtnColor: Long = 0xFF2F8CFFL,
    val translateBlacklist: List<String> = emptyList(),
    val homepageUrl: String = "",
    val startPageUrl: String = HOME_URL,
    val homeShortcutsExtra: List<Pair<String, String>> = emptyList(),
    val showAdBlockSheet: Boolean = false,
    val adAllowHosts: Set<String> = emptySet(),
    val adAllowPages: Set<String> = emptySet(),
    val showAdWhitelist: Boolean = false,
    val norletiaResults: List<SearchResultItem> = emptyList(),
    val norletiaQuery: String = "",
    val norletiaTab: NorletiaResultTab = NorletiaResultTab.ALL,
    val showNorletiaResults: Boolean = false,
    val shopQuery: String = "",
    val shopResults: List<AResult> = emptyList(),
    val shopStatus: List<ProviderStatus> = emptyList(),
    val shopCheckedAt: Long = 0L,
    val shopExhausted: Boolean = false,
    val shopError: String? = null,
    val shopStores: Set<StoreSource> = ProviderKeys.defaultSelection(),
    val shopProducts: List<Product> = emptyList(),
    val selectedProduct: Product? = null,
    val shopSortLowest: Boolean = true,
    val shopFilterStore: StoreSource? = null,
    val shopMinPrice: Int = 0,
    val shopMaxPrice: Int = 50_000,
    val shopMinRating: Float = 0f,
    val shopStoresDropdownOpen: Boolean = false,
    val shopPage: Int = 0,
    val shopPageSize: Int = 8,
    val shopBanners: List<ShopBanner> = emptyList(),
    val shopLoadingMore: Boolean = false,
    val shopHasMore: Boolean = true,
    val shopFeedPage: Int = 0,
    val lensImageUri: String = "",
    val lensChatOpen: Boolean = false,
    val lensMessages: List<Pair<Boolean, String>> = emptyList(),
    val ocrText: String = "",
    val homeBackdrop: ThemeBackdrops.Backdrop = ThemeBackdrops.All[0],
    val translatedTabId: String = "",
    val ocrBusy: Boolean = false,
    val findInPage: String = "",
    val blockedAds: Int = 0,
    val detectedMedia: List<DetectedMedia> = emptyList(),
    val showMediaSheet: Boolean = false,
    val downloadTarget: DetectedMedia? = null,
    val webViewBroken: Boolean = false,
    val webViewEverNeeded: Boolean = false,
    val suppressWebFlash: Boolean = false,
    val pendingNavigationUrl: String = "",
    val webViewErrorMsg: String = "",

    val virtualMouse: Boolean = false,

    val mouseX: Float = -1f,
    val mouseY: Float = -1f,

    val mouseDragArmed: Boolean = false,

    val mouseDragging: Boolean = false,

    val mouseViewportW: Float = 0f,
    val mouseViewportH: Float = 0f,

    val googleBlockBanner: Boolean = false,

    val googleBlockQuery: String = "",

    val statusMessage: String = "",

    val challengeActive: Boolean = false,

    val translateErrorMessage: String = "",

    val showTranslateRetry: Boolean = false,

    val showDnsSheet: Boolean = false,

    val confirmClearData: Boolean = false,

    val pendingTtsText: String? = null,

    val preTranslateUrl: String = "",

    val pendingPrint: Boolean = false,

    val infoDialogTitle: String = "",

    val infoDialogBody: String = "",

    val lastScreenshotUri: String = "",

    val imageEditorUrl: String = "",

    val memosByUrl: Map<String, String> = emptyMap(),

    val blockCssByHost: Map<String, String> = emptyMap(),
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
