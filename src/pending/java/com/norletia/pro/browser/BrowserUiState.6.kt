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

/** Gesamter UI-Zustand des Browsers. */
data class BrowserUiState(
    val suggestions: List<Suggest.Item> = emptyList(),
    val tabs: List<BrowserTab> = listOf(BrowserTab(id = "main")),
    val activeTabId: String = "main",
    val addressText: String = "",
    val omniboxRev: Int = 0,
    val showHome: Boolean = true,
    val searchEngineId: String = "",
    val languageCode: String = "",
    val translateLangCode: String = "",
    val safeMode: Boolean = true,
    val safePinMode: String = "",
    val safePinError: String = "",
    val safePinHasStored: Boolean = false,
    val desktopMode: Boolean = false,
    val adBlock: Boolean = true,
    val trendingTopic: String = "",
    val trendingSummary: String = "",
    val trendingThemeId: String = "",
    val trendingAt: Long = 0L,
    /** News-Feed der Startseite. */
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
    val inlineUrl: String = "",
    val floatingSearch: Boolean = false,
    val findDialogOpen: Boolean = false,
    val pageSourceText: String? = null,
    val memoText: String = "",
    val memoOpen: Boolean = false,
    val toastMessage: String? = null,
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
    val translateBtnLocation: String = "",
    val translateBtnColor: Long = 0L,
    val translateBlacklist: List<String> = emptyList(),
    val homepageUrl: String = "",
    val startPageUrl: String = "",
    val homeShortcutsExtra: List<Pair<String, String>> = emptyList(),
    val showAdBlockSheet: Boolean = false,
    val adAllowHosts: Set<String> = emptySet(),
    val adAllowPages: Set<String> = emptySet(),
    val showAdWhitelist: Boolean = false,
    val norletiaResults: List<SearchResultItem> = emptyList(),
    val norletiaQuery: String = "",
    val norletiaTab: NorletiaResultTab = NorletiaResultTab.entries.first(),
    val showNorletiaResults: Boolean = false,
    val shopQuery: String = "",
    val shopResults: List<AResult> = emptyList(),
    val shopStatus: List<ProviderStatus> = emptyList(),
    val shopCheckedAt: Long = 0L,
    val shopExhausted: Boolean = false,
    val shopError: String? = null,
    val shopStores: Set<StoreSource> = emptySet(),
    val shopProducts: List<Product> = emptyList(),
    val selectedProduct: Product? = null,
    val shopSortLowest: Boolean = false,
    val shopFilterStore: StoreSource? = null,
    val shopMinPrice: Int = 0,
    val shopMaxPrice: Int = 0,
    val shopMinRating: Float = 0f,
    val shopStoresDropdownOpen: Boolean = false,
    val shopPage: Int = 0,
    val shopPageSize: Int = 20,
    val shopBanners: List<ShopBanner> = emptyList(),
    val shopLoadingMore: Boolean = false,
    val shopHasMore: Boolean = false,
    val shopFeedPage: Int = 0,
    val lensImageUri: String? = null,     // wenn gesetzt: Lens-Modus
    val lensChatOpen: Boolean = false,    // Chat-Overlay über dem Screenshot offen
    val lensMessages: List<Pair<Boolean, String>> = emptyList(), // (isUser, text)
    val ocrText: String = "",
    val homeBackdrop: ThemeBackdrops.Backdrop? = null,
    val translatedTabId: String? = null,  // Id des übersetzten Tabs
    val ocrBusy: Boolean = false,
    val findInPage: String? = null,
    val blockedAds: Int = 0,
    /** Im aktuellen Tab erkannte Medien-URLs. */
    val detectedMedia: List<com.norletia.pro.media.DetectedMedia> = emptyList(),
    val showMediaSheet: Boolean = false,
    /** Medien-Eintrag, für den der Download-Picker gerade offen ist. */
    val downloadTarget: com.norletia.pro.media.DetectedMedia? = null,
    // ── Crash-Schutz ───────────────────────────────────────────────────────────
    /** `WebView`-Renderer-Prozess gestorben. */
    val webViewBroken: Boolean = false,
    /** Einmal wahr geworden bleibt die WebView gemountet. */
    val webViewEverNeeded: Boolean = false,
    val suppressWebFlash: Boolean = false,
    /** Start-URL einer neuen Tab-Seite. */
    val pendingNavigationUrl: String? = null,
    /** Fehlertext für die Fehler-Ansicht, null = kein Fehler. */
    val webViewErrorMsg: String? = null,
    // ── Virtuelle Maus ─────────────────────────────────────────────────────────
    /** Aktiv = Tab ist im virtuellen Maus-Modus. */
    val virtualMouse: Boolean = false,
    /** Zeiger-Position in Viewport-dp. */
    val mouseX: Float = 200f,
    val mouseY: Float = 300f,
    /** Maus-Drag vorbereitet. */
    val mouseDragArmed: Boolean = false,
    /** Maus-Drag läuft. */
    val mouseDragging: Boolean = false,
    /** Viewport-Größe in dp (0 = noch nicht bekannt). */
    val mouseViewportW: Float = 0f,
    val mouseViewportH: Float = 0f,
    // ── Google-Block-Erkennung ────────────────────────────────────────────────
    val googleBlockBanner: Boolean = false,
    val googleBlockQuery: String = "",
    val statusMessage: String? = null,
    /** Anti-Bot-Challenge aktiv. */
    val challengeActive: Boolean = false,
    /** Zuletzt gemeldete Übersetzungs-Fehlermeldung. */
    val translateErrorMessage: String = "",
    /** Wiederholen-Button für den Übersetzungs-Fehler. */
    val showTranslateRetry: Boolean = false,
    val showDnsSheet: Boolean = false,
    val confirmClearData: Boolean = false,
    /** Text, der als Nächstes vorgelesen werden soll. */
    val pendingTtsText: String? = null,
    /** URL vor der Übersetzung; Ziel für die Rückkehr zum Originaltext. */
    val preTranslateUrl: String? = null,
    /** Ein Druck wurde angefordert. */
    val pendingPrint: Boolean = false,
    /** Titel + Text für den In-App-Info-Dialog. */
    val infoDialogTitle: String = "",
    val infoDialogBody: String = "",
    /** Wenn gesetzt, wird ein Vorschau-Dialog für den Screenshot geöffnet. */
    val lastScreenshotUri: String? = null,
    /** Wenn gesetzt, wird der ImageEditor für die angegebene URL geöffnet. */
    val imageEditorUrl: String? = null,
    // ── Seiten-Notizen ────────────────────────────────────────────────────────
    /** url → Notiz-Text. */
    val memosByUrl: Map<String, String> = emptyMap(),
    // ── Element selektieren/ausblenden ────────────────────────────────────────
    /** host → CSS selectors of hidden elements. */
    val blockCssByHost: Map<String, String> = emptyMap(),
    val languageIntentActive: Boolean = false,
    val norletiaPage: Int = 1,
    val norletiaPageSize: Int = 100,
    // AI Chat floating bubble + panel
    val aiChatOpen: Boolean = false,
    val aiChatMessages: List<Pair<Boolean, String>> = emptyList(), // (isUser, text)
    /** KI Smart Search inline results. */
    val aiSmartResults: List<com.norletia.pro.data.model.SearchResultItem> = emptyList(),
    /** Owner-Banner. */
    val ownerBannerEnabled: Boolean = false,
    val ownerBannerImageUrl: String? = null,
    val ownerBannerLinkUrl: String = "",
    val ownerBannerTitle: String = "",
    val ownerBannerSubtitle: String = "",
    val ownerBannerVideoUrl: String = "",
    val returnToSerp: Boolean = false,
    val returnToAiResults: Boolean = false,
    // KI-Chat-Bubble minimiert.
    val aiChatMinimized: Boolean = false,
    val aiUnderShowHome: Boolean = true,
    val aiUnderShowNorletia: Boolean = false,
    // ── Shop-Filter (Preis-Bereich) ───────────────────────────────────────────
    // Jede Spanne ist ein Paar (min, max); leer = kein Preis-Filter.
    val shopPriceRanges: Set<Pair<Int, Int>> = emptySet(),
    // Sichtbarkeit des Preis-Bereich-Filter-Popups.
    val shopPricePopupOpen: Boolean = false,
    val shopStoreSort: String = "km",
    // IDs gelikter Produkte.
    val likedProductIds: Set<String> = emptySet(),
    // ── Endlos-News-Liste ─────────────────────────────────────────────
    val endlessNews: List<HighlightItem> = emptyList(),
    val endlessNewsLoading: Boolean = false,
    // Pager-Seite der Endlos-News.
    val endlessNewsPage: Int = 0,
    val newsLang: String = com.norletia.pro.ui.theme.ThemeRepository.DEFAULT_NEWS_LANG,
    val newsRegion: String = com.norletia.pro.ui.theme.ThemeRepository.DEFAULT_NEWS_REGION,
    val newsType: String = com.norletia.pro.ui.theme.ThemeRepository.DEFAULT_NEWS_TYPE,
    // Mehrfachauswahl von Sprachen, Ländern und Kategorien.
    val newsLangs: Set<String> = emptySet(),
    val newsRegions: Set<String> = emptySet(),
    val newsTypes: Set<String> = emptySet(),
    // World-News-Modus.
    val newsWorld: Boolean = false,
    // Keine weiteren News verfügbar.
    val newsExhausted: Boolean = false,
    // Fehlermeldung beim Laden der News.
    val newsError: String? = null,
    // News werden geladen.
    val highlightsLoading: Boolean = false,
    val newsPrefsOpen: Boolean = false,
    // Gewählte News-Quellen.
    val newsSources: Set<String> = emptySet(),
    // Auf der Startseite gezeigtes Video.
    val mainVideo: com.norletia.pro.media.MainVideoInfo? = null,
    // Zeitpunkt, zu dem [mainVideo] gesetzt wurde.
    val mainVideoShownAt: Long = 0L,
    val showVideoActions: Boolean = false,
    // Offene Website-Berechtigungsanfrage.
    val sitePermissionPrompt: SitePermissionPrompt? = null,
    // Fenster-Helligkeit + Sheet-Sichtbarkeit.
    val windowBrightness: Float = -1f,
    val showBrightnessSheet: Boolean = false,
    // Sheet für die Seiten-Textgröße.
    val showTextSizeSheet: Boolean = false,
    // Kontextmenü für ein Bild.
    val imageMenu: ImageMenuTarget? = null,
    // Quelltext-Editor.
    val sourceEditorOpen: Boolean = false,
    val sourceEditorText: String = "",
    val sourceEditorPageUrl: String = "",
    // KI-Job-Filter-Sheet offen.
    val jobFiltersOpen: Boolean = false,
    // Aktive Job-Filter-Chips.
    val jobFilters: Set<String> = emptySet(),
    val tabsRestored: Boolean = false,
    /** Dialog zum Wiederherstellen der Tabs ist sichtbar. */
    val crashRecoveryPrompt: Boolean = false,
    // Vorlese-Status.
    val ttsPaused: Boolean = false,
    val ttsIndex: Int = 0,
    val ttsTotal: Int = 0,
    val ttsRate: Float = 1f,
    // Anzahl der ausgeblendeten Bereiche.
    val blockAreaCount: Int = 0,
    // Generation der WebView-Instanz.
    val webViewGeneration: Int = 0,
    // ── Such-Haupt-Tabs ────────────────────────────────────────────────
    val searchTab: com.norletia.pro.search.engine.SearchTab = com.norletia.pro.search.engine.SearchTab.WEB,
    val searchMore: String? = null,
    // Ergebnis-Liste + Pager-Zustand der Such-SERP.
    val searchResults: List<com.norletia.pro.search.engine.AResult> = emptyList(),
    val searchPageStarts: List<Int> = emptyList(),
    val searchLoading: Boolean = false,
    val searchExhausted: Boolean = false,
    val searchError: String? = null,
    // Zugriffs-Status je Quelle.
    val searchStatus: List<com.norletia.pro.search.engine.ProviderStatus> = emptyList(),
    // Intent-Badge; null = kein Badge.
    val searchIntentLabel: String? = null,
    // Persönliche API-Keys der Such-Provider.
    val providerKeys: com.norletia.pro.search.engine.ProviderKeys = com.norletia.pro.search.engine.ProviderKeys(),
    // ── Shop ───────────────────────────────────────────────────────────
    // Land für die Shop-Portale; null = automatisch.
    val shopCountry: String? = null,
    // Aktivierte Shops.
    val shopStoresEnabled: Set<String> = com.norletia.pro.data.store.StoresCatalog.ids,
    // Gewählte Shorts-Plattformen.
    val shortsPlatforms: Set<String> = emptySet(),
    // Interessen: Schlüssel → Gewicht.
    val interestSummary: List<Pair<String, Double>> = emptyList(),
    // Gelikte bzw. gespeicherte Shorts.
    val likedShorts: Set<String> = emptySet(),
    val savedShorts: Set<String> = emptySet()
)
