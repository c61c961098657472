package com.norletia.pro.browser

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norletia.pro.data.model.Bookmark
import com.norletia.pro.data.model.BrowserTab
import com.norletia.pro.data.model.HistoryEntry
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.data.prefs.AppPreferences
import com.norletia.pro.diagnostics.StartupGuard
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.ui.Notices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID

/**
 * The browser screen's one view model: tabs, navigation and the state every screen reads.
 * Page work goes to the active tab's WebView through [_webCmd].
 */
class BrowserViewModel(app: Application) : AndroidViewModel(app) {

    internal val _state = MutableStateFlow(BrowserUiState())
    val state: StateFlow<BrowserUiState> = _state.asStateFlow()

    /** The next command for the active tab's WebView; the tab engine runs it and clears it. */
    internal val _webCmd = MutableStateFlow<WebCommand?>(null)
    val webCmd: StateFlow<WebCommand?> = _webCmd.asStateFlow()

    /** The app's DataStore preferences (tab list, active tab, bookmarks, history...). */
    val prefs = AppPreferences(app)

    /** JSON of the last tab list written, so an unchanged list is not written again. */
    internal var lastSavedTabsJson: String? = null

    /** Tabs held back while the crash-recovery question is open; null when nothing is pending. */
    internal var crashRestore: CrashRecovery.Pending? = null

    /** The tab WebView engine, made on first use by the [webViews] extension (BrowserViewModelWebViews.kt). */
    internal var webViewsRef: Any? = null

    /** The site-permission request behind [BrowserUiState.sitePermissionPrompt]. */
    internal var pendingPermission: android.webkit.PermissionRequest? = null

    /** The user's interest weights, used to rerank video and shorts results. */
    internal var interestModel = com.norletia.pro.search.engine.InterestModel()

    /** At most two page-translate batches talk to the translate service at once. */
    internal val trGate = Semaphore(2)

    /** Per tab: [items translated, items in the page]. */
    internal val trProgress: MutableMap<String, IntArray> = java.util.concurrent.ConcurrentHashMap()

    /** The tab Shield was last told is in front. */
    internal var lastShieldFocus: String? = null

    /** Backdrop photos of the home theme (cached in cacheDir/backdrops). */
    internal val backdropRepo by lazy { com.norletia.pro.ui.theme.ThemeBackdropRepo(prefs, java.io.File(app.cacheDir, "backdrops")) }

    init {
        viewModelScope.launch { restoreTabs() }
        startTabSaving()
        viewModelScope.launch { prefs.safeMode.collect(SafeModeCollector(this@BrowserViewModel)) }
        // The saved lists and settings come back (the store re-emits on any write, so only changed values pass);
        // the search language read with the state's own default, so a new user keeps it.
        viewModelScope.launch { BookmarkParseFlow(prefs.bookmarksJson.distinctUntilChanged()).collect(BookmarkStateCollector(this@BrowserViewModel)) }
        viewModelScope.launch { HistoryParseFlow(prefs.historyJson.distinctUntilChanged()).collect(HistoryStateCollector(this@BrowserViewModel)) }
        viewModelScope.launch { prefs.trendingThemeId.distinctUntilChanged().collect(TrendingThemeCollector(this@BrowserViewModel)) }
        viewModelScope.launch { prefs.searchEngineId.distinctUntilChanged().collect(SafeIdUpdater(this@BrowserViewModel)) }
        viewModelScope.launch { prefs.stringFlow("language", _state.value.languageCode).distinctUntilChanged().collect { v -> _state.update { it.copy(languageCode = v) } } }
        viewModelScope.launch { prefs.translateLangCode.distinctUntilChanged().collect { v -> _state.update { it.copy(translateLangCode = v) } } }
        viewModelScope.launch { prefs.adBlock.distinctUntilChanged().collect { v -> _state.update { it.copy(adBlock = v) } } }
        viewModelScope.launch { prefs.desktopMode.distinctUntilChanged().collect { v -> _state.update { it.copy(desktopMode = v) } } }
        viewModelScope.launch { state.collect(ShieldFocusCollector(this@BrowserViewModel)) }
        viewModelScope.launch { ActiveTabFlow(state).distinctUntilChanged().collect(ActiveTabObserver(kotlin.jvm.internal.Ref.ObjectRef())) }
        val wasOnline = kotlin.jvm.internal.Ref.BooleanRef().apply { element = com.norletia.pro.nextgen.NetworkMonitor.online.value }
        viewModelScope.launch { com.norletia.pro.nextgen.NetworkMonitor.online.collect(ReconnectRetryCollector(wasOnline, this@BrowserViewModel)) }
    }

    val activeTabId: String get() = _state.value.activeTabId

    val closedTabs: List<BrowserTab> get() = _state.value.closedTabs

    fun tabUrl(tabId: String): String = _state.value.tabs.firstOrNull { it.id == tabId }?.url.orEmpty()

    fun toast(msg: String) {
        Notices.toast(getApplication(), msg)
    }

    fun softStatus(text: String) {
        _state.update { it.copy(statusMessage = text) }
    }

    fun dismissStatus() {
        _state.update { it.copy(statusMessage = "") }
    }

    /** Turns typed text into a URL: a scheme or a dotted host loads as is, anything else searches. */
    fun urlForInput(input: String): String {
        val t = input.trim()
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(t) && !t.contains(' ')) {
            return if (t.startsWith("http", true) || t.contains("://") || t.startsWith("about:") ||
                t.startsWith("data:") || t.startsWith("javascript:")) t else "https://$t"
        }
        if (!t.contains(' ') && Regex("^[^/?#]+\\.[a-zA-Z]{2,}([:/?#].*)?$").matches(t)) return "https://$t"
        val engine = SearchEngines.byId(_state.value.searchEngineId)
        return engine.searchUrl + URLEncoder.encode(t, "UTF-8")
    }

    /** Loads [input] (a URL or a query) in the active tab. */
    fun navigateTo(input: String) {
        if (input.isBlank()) return
        val url = urlForInput(input)
        lastUiNavAt = android.os.SystemClock.uptimeMillis()
        val id = _state.value.activeTabId
        _state.update { s ->
            s.copy(
                tabs = s.tabs.map { if (it.id == id) it.copy(url = url, isLoading = true, progress = 0, errorKind = null, errorMessage = null) else it },
                addressText = url,
                showHome = false,
                webViewEverNeeded = true,
            )
        }
        _webCmd.value = WebCommand.LoadUrl(url)
    }

    fun goBack() {
        lastUiNavAt = android.os.SystemClock.uptimeMillis()
        escapedSite = NavPolicy.siteOf(_state.value.tab.url).ifBlank { null }
        escapeGuardUntil = System.currentTimeMillis() + 5_000L
        _webCmd.value = WebCommand.GoBack
    }

    fun goForward() {
        lastUiNavAt = android.os.SystemClock.uptimeMillis()
        _webCmd.value = WebCommand.GoForward
    }

    fun reload() { _webCmd.value = WebCommand.Reload }

    fun stopLoading() { _webCmd.value = WebCommand.Stop }

    private fun newTabRecord(url: String, incognito: Boolean): BrowserTab =
        BrowserTab(id = UUID.randomUUID().toString(), url = url, isIncognito = incognito)

    /** Opens an empty tab (home page) and makes it active; returns its id. */
    fun newTab(incognito: Boolean = false): String {
        val tab = newTabRecord("", incognito)
        _state.update { s ->
            s.copy(tabs = s.tabs + tab, activeTabId = tab.id, showHome = true, addressText = "", showTabSwitcher = false)
        }
        return tab.id
    }

    /** Opens [url] in a new active tab; returns its id. */
    fun newTab(url: String, incognito: Boolean = false): String {
        val id = newTab(incognito)
        if (url.isNotBlank()) navigateTo(url)
        return id
    }

    fun openUrlInNewTab(url: String) {
        newTab(url, _state.value.tab.isIncognito)
    }

    fun switchTab(tabId: String) {
        val tab = _state.value.tabs.firstOrNull { it.id == tabId } ?: return
        val before = _state.value.tab
        _state.update { s ->
            s.copy(
                activeTabId = tabId,
                tabs = s.tabs.map { if (it.id == tabId) it.copy(lastActiveAt = System.currentTimeMillis()) else it },
                addressText = tab.url,
                showHome = tab.url.isBlank(),
                showTabSwitcher = false,
            )
        }
        showLiveTab(before)
    }

    /** A tab that became the shown one (not [before]) without a live WebView comes back from its saved state, else loads its page again. */
    private fun showLiveTab(before: BrowserTab) {
        val s = _state.value
        if ((s.tab.id != before.id || s.tab.url != before.url) && !s.showHome && !webViews.restore(s.activeTabId)) materializeTab(s.activeTabId)
    }

    /** Closes [tabId] (the active tab by default) with its WebView and saved state; the last tab is replaced by a fresh one. */
    fun closeTab(tabId: String = _state.value.activeTabId) {
        val s = _state.value
        val idx = s.tabs.indexOfFirst { it.id == tabId }
        if (idx < 0) return
        val closed = s.tabs[idx]
        webViews.destroy(tabId); webViews.forgetState(tabId)
        var rest = s.tabs - closed
        if (rest.isEmpty()) rest = listOf(newTabRecord("", false))
        val nextActive = if (s.activeTabId == tabId) rest[(idx - 1).coerceAtLeast(0).coerceAtMost(rest.size - 1)] else s.tab
        _state.update {
            it.copy(
                tabs = rest,
                activeTabId = nextActive.id,
                addressText = nextActive.url,
                showHome = nextActive.url.isBlank(),
                closedTabs = if (closed.isIncognito || closed.url.isBlank()) it.closedTabs else (it.closedTabs + closed).takeLast(25),
            )
        }
        showLiveTab(s.tab)
    }

    /** Reopens the most recently closed tab. */
    fun reopenClosedTab() {
        val last = _state.value.closedTabs.lastOrNull() ?: return
        _state.update { it.copy(closedTabs = it.closedTabs.dropLast(1)) }
        newTab(last.url, false)
    }

    /** Closes the tabs [ids], the front tab last, so no tab about to close is brought back. */
    fun closeTabs(ids: List<String>) = ids.sortedBy { it == _state.value.activeTabId }.forEach { closeTab(it) }

    fun closeOtherTabs(keepId: String) {
        _state.value.tabs.filter { it.id != keepId }.forEach { closeTab(it.id) }
    }

    /** Closes older duplicates of the same page; returns how many were closed. */
    fun closeDuplicateTabs(): Int {
        val ids = com.norletia.pro.nextgen.SmartTabs.duplicateIds(_state.value.tabs)
        ids.forEach { closeTab(it) }
        return ids.size
    }
    // ── Tab session save / restore ──

    /** Reads the saved tab list (DataStore copy, else the file backup) and the incognito vault. */
    internal suspend fun restoreTabs() {
        val (normal, incognito, active) = withContext(Dispatchers.IO) {
            val store = runCatching { prefs.getStringOrNull("tabs_json_v3") }.getOrNull()
            val backup = runCatching { BackupReader(this@BrowserViewModel)() }.getOrNull()
            val activeId = runCatching { prefs.getString("active_tab_v3") }.getOrDefault("")
            Triple(TabPersistence.pick(store, backup), runCatching { IncognitoDiskLoader(this@BrowserViewModel)() }.getOrDefault(emptyList()), activeId)
        }
        val restorable = (normal + incognito).distinctBy { it.id }
        val v = StartupGuard.verdict.value
        if (CrashRecovery.shouldAsk(v.unclean, v.safeStart, restorable.size)) {
            crashRestore = CrashRecovery.Pending(restorable, active, v.safeStart)
            _state.update { it.copy(crashRecoveryPrompt = true) }
            return
        }
        applyRestoredTabs(restorable, active)
        if (restorable.isEmpty()) runCatching { withContext(Dispatchers.IO) { TabStateClearer(this@BrowserViewModel)() } }
    }

    private fun applyRestoredTabs(tabs: List<BrowserTab>, active: String) {
        val before = _state.value.tab
        _state.update { s ->
            if (tabs.isEmpty()) return@update s.copy(tabsRestored = true, crashRecoveryPrompt = false)
            // Tabs the user opened before the restore finished stay open after the restored ones.
            val opened = s.tabs.filter { it.url.isNotBlank() || it.id != "main" }
            val all = (tabs + opened).distinctBy { it.id }
            val act = all.firstOrNull { it.id == s.activeTabId && it in opened } ?: all.firstOrNull { it.id == active } ?: all.last()
            s.copy(tabs = all, activeTabId = act.id, addressText = act.url, showHome = act.url.isBlank(),
                tabsRestored = true, crashRecoveryPrompt = false)
        }
        showLiveTab(before)
    }

    /** The crash-recovery prompt's answer: [restore] brings the last session's tabs back. */
    fun answerCrashRecovery(restore: Boolean) {
        val pending = crashRestore ?: return
        crashRestore = null
        StartupGuard.recoveryAnswered()
        if (restore) applyRestoredTabs(pending.tabs, pending.activeId)
        else {
            applyRestoredTabs(emptyList(), "")
            viewModelScope.launch(Dispatchers.IO) { runCatching { TabStateClearer(this@BrowserViewModel)() } }
        }
    }

    /** Writes the tab list (normal tabs to DataStore and the file backup) and the active tab id. */
    suspend fun writeTabs(tabs: List<BrowserTab>, active: String) {
        withContext(Dispatchers.IO) { writeTabsState(tabs, false, active) }
    }

    @OptIn(FlowPreview::class)
    private fun startTabSaving() {
        viewModelScope.launch {
            MappedPairFlow(state.map { it.tabs to it.activeTabId })
                .distinctUntilChanged()
                .filter { TabSavePolicy.maySave(state.value.tabsRestored) && crashRestore == null }
                .debounce(400)
                .map { it.first to it.second.orEmpty() }
                .collect(TabPairCollector(this@BrowserViewModel))
        }
        viewModelScope.launch {
            state.map { listOf<Any>(it.tabs.map { t -> t.id to t.url }, it.activeTabId) }
                .distinctUntilChanged()
                .debounce(400)
                .collect(TabSaveCollector(this@BrowserViewModel))
        }
        viewModelScope.launch {
            state.map { it.tabs }.distinctUntilChanged().collect(TabAutosaveCollector(this@BrowserViewModel))
        }
    }

    // ── Page events from the tab engine (TabWebViewManager) ──

    private fun updateTab(tabId: String, f: (BrowserTab) -> BrowserTab) {
        _state.update { s -> s.copy(tabs = s.tabs.map { if (it.id == tabId) f(it) else it }) }
    }

    /** Uptime of the last navigation the user started from the browser UI. */
    @Volatile private var lastUiNavAt = 0L

    fun msSinceUiNav(): Long = if (lastUiNavAt == 0L) Long.MAX_VALUE else android.os.SystemClock.uptimeMillis() - lastUiNavAt

    fun onPageStarted(tabId: String, url: String) {
        updateTab(tabId) { TabResetMapper(it).copy(url = url, isLoading = true, progress = 0) }
        if (tabId == _state.value.activeTabId) _state.update { it.copy(addressText = url, showHome = false, webViewEverNeeded = true) }
    }

    fun onProgress(tabId: String, progress: Int) {
        updateTab(tabId) { it.copy(progress = progress, isLoading = progress < 100) }
    }

    fun onTitle(tabId: String, url: String?, title: String?) {
        if (title.isNullOrBlank()) return
        updateTab(tabId) { t -> BrowserViewModelOnTitle1(title)(t).let { if (!url.isNullOrBlank()) it.copy(url = url) else it } }
    }

    fun onFavicon(tabId: String, b64: String) { updateTab(tabId, faviconTab(b64)) }

    fun onNavState(tabId: String, canBack: Boolean, canForward: Boolean) { updateTab(tabId, navStateTab(canBack, canForward)) }

    fun onMainFrameStopped(tabId: String) { updateTab(tabId, stoppedTabUpdate()) }

    /** A main-frame load failed: the tab shows the recovery overlay for [kind] ("network", "ssl"...). */
    fun onTabLoadError(tabId: String, url: String, kind: String, message: String) {
        updateTab(tabId, TabLoadErrorUpdate(url, kind, message))
    }

    fun onTorLoadError(tabId: String, url: String, reason: String) {
        updateTab(tabId) { TabLoadErrorUpdate(url, "tor", reason)(BrowserViewModelOnTorLoadError1(url)(it)) }
    }

    /** The tab's renderer died ([crashed]) or was killed to free memory: the tab offers Reload. */
    fun onTabRendererGone(tabId: String, url: String, crashed: Boolean) {
        updateTab(tabId) { RendererGoneErrorUpdate(crashed)(ClearTabNavAndLoadingUpdate(it)).copy(url = url.ifBlank { it.url }) }
    }

    /** Reload for the recovery overlay: clears the error and loads the tab's page again. */
    fun retryTab() {
        val tab = _state.value.tab
        updateTab(tab.id) { RetryTabLoadingUpdate(RetryTabCopier(it)) }
        if (tab.url.isNotBlank()) _webCmd.value = WebCommand.LoadUrl(tab.url)
    }

    private val blankReloadAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** A page came up empty: reload it once, after that leave the blank-page notice. */
    fun onBlankPage(tabId: String, url: String) {
        val now = System.currentTimeMillis()
        if (BlankRecovery.shouldAutoReload(blankReloadAt[tabId], now)) {
            blankReloadAt[tabId] = now
            if (tabId == _state.value.activeTabId && url.isNotBlank()) _webCmd.value = WebCommand.LoadUrl(url)
        } else {
            updateTab(tabId, TabLoadErrorUpdate(url, "blank", "The page loaded without any content."))
        }
    }

    /** A live WebView was dropped to keep memory; its scroll position comes back with it. */
    fun onTabEvicted(tabId: String, scrollY: Int) { updateTab(tabId) { it.copy(scrollY = scrollY) } }

    fun pendingScrollFor(tabId: String): Int = _state.value.tabs.firstOrNull { it.id == tabId }?.scrollY ?: 0

    fun onWebViewSetChanged() { _state.update { it.copy(webViewGeneration = it.webViewGeneration + 1) } }

    fun setWebViewBroken(broken: Boolean, message: String?) {
        _state.update { it.copy(webViewBroken = broken, webViewErrorMsg = message.orEmpty()) }
    }

    /** A command found no live WebView for [tabId]: the active tab loads its page again. */
    fun materializeTab(tabId: String) {
        val tab = _state.value.tabs.firstOrNull { it.id == tabId } ?: return
        if (tabId == _state.value.activeTabId && tab.url.isNotBlank()) _webCmd.value = WebCommand.LoadUrl(tab.url)
    }

    fun toggleFullScreen() { _state.update { it.copy(fullScreen = !it.fullScreen) } }

    fun incrementBlocked() { _state.update { it.copy(blockedAds = it.blockedAds + 1) } }

    /** The ad shield applies to [url] unless it is off or the site/page is on the allow lists. */
    fun shieldActiveFor(url: String): Boolean {
        val s = _state.value
        return s.adBlock && !NavPolicy.siteAllowed(s.adAllowHosts, url) && url !in s.adAllowPages
    }

    fun onImageLongPress(tabId: String, imageUrl: String, pageUrl: String) {
        _state.update { it.copy(imageMenu = ImageMenuTarget(imageUrl, pageUrl, tabId)) }
    }

    fun closeImageMenu() { _state.update { it.copy(imageMenu = null) } }

    fun onGoogleSearchBlocked(url: String, is429: Boolean = false) {
        _state.update {
            it.copy(googleBlockBanner = true, googleBlockQuery = WebViewRecoveryPolicy.extractSearchQuery(url).orEmpty(),
                statusMessage = if (is429) "Google is limiting searches from this network." else it.statusMessage)
        }
    }

    /** A Google-Translate proxy page failed: leave the original page instead of an error page. */
    fun recoverTranslateSilently(url: String) {
        val s = _state.value
        _state.update { it.copy(trPhase = null, showTranslateRetry = false, translateErrorMessage = "", translatedTabId = "") }
        if (s.preTranslateUrl.isNotBlank() && s.tab.url == url) _webCmd.value = WebCommand.LoadUrl(s.preTranslateUrl)
    }

    // Popup tabs (window.open) and the tabs the user opened.
    private val popupOpener = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Opens a popup tab for [openerId]'s window.open and makes it active; returns its id. */
    fun openPopupTab(openerId: String): String {
        val opener = _state.value.tabs.firstOrNull { it.id == openerId }
        val tab = newTabRecord("", opener?.isIncognito == true).copy(isTor = opener?.isTor == true)
        popupOpener[tab.id] = openerId
        _state.update { it.copy(tabs = it.tabs + tab, activeTabId = tab.id, showHome = false) }
        return tab.id
    }

    /** Closes popup [tabId] and goes back to its opener when that is still open. */
    fun closePopupTab(tabId: String) {
        val opener = popupOpener.remove(tabId)
        if (opener != null && _state.value.tabs.any { it.id == opener }) switchTab(opener)
        closeTab(tabId)
    }

    fun popupOpenerOf(tabId: String): String? = popupOpener[tabId]

    /** True for tabs the user opened (not a page's window.open). */
    fun isUserOpenedTab(tabId: String): Boolean = !popupOpener.containsKey(tabId)

    /** Back found no page behind: a popup returns to its opener, other tabs show the home page. */
    fun onCannotGoBack() {
        val id = _state.value.activeTabId
        if (popupOpenerOf(id) != null) closePopupTab(id)
        else _state.update { it.copy(showHome = true) }
    }

    fun onNoRealPageBehind(tabId: String) { if (tabId == _state.value.activeTabId) onCannotGoBack() }

    // Redirect "hops" (pages passed through without a user gesture) that Back skips.
    private val hops = java.util.Collections.synchronizedSet(LinkedHashSet<String>())

    fun markHop(tabId: String, url: String) {
        if (url.isBlank()) return
        synchronized(hops) { hops.add("$tabId $url"); while (hops.size > 200) hops.remove(hops.first()) }
    }

    fun isHop(tabId: String, url: String?): Boolean = url != null && "$tabId $url" in hops

    // After Back leaves a site, redirects straight back to it without a gesture are refused briefly.
    @Volatile private var escapedSite: String? = null
    @Volatile private var escapeGuardUntil = 0L

    fun redirectGuardBlocks(tabId: String, url: String, hasGesture: Boolean): Boolean {
        if (tabId != _state.value.activeTabId) return false
        return NavPolicy.guardBlocks(escapedSite, escapeGuardUntil, System.currentTimeMillis(), url, hasGesture)
    }

    /** A .onion address opens in a new Tor tab. */
    fun openOnion(url: String) {
        val tab = newTabRecord("", false).copy(isTor = true)
        _state.update { it.copy(tabs = it.tabs + tab, activeTabId = tab.id, showHome = false) }
        navigateTo(url)
    }

    // ── Links that leave the browser (apps, stores) ──

    /** A page wants to open [uri] in another app; [web] is the page's own web fallback, if any. */
    data class ExtAsk(val uri: String, val web: String?, val gesture: Boolean)

    private val _extAsk = MutableStateFlow<ExtAsk?>(null)
    val extAsk: StateFlow<ExtAsk?> = _extAsk.asStateFlow()

    /** Asks before handing [url] (intent:, market:, tel:, mailto: ...) to another app. */
    fun onExternalScheme(url: String, hasGesture: Boolean) {
        val web = runCatching { android.content.Intent.parseUri(url, android.content.Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url") }
            .getOrNull()?.takeIf { it.startsWith("http") && url.startsWith("intent:") } ?: ExternalLinks.webTarget(url)
        // Without a tap, a page may not open apps on its own: only its web fallback (if any) loads.
        if (!hasGesture) { runExternalPlan(url, web, false); return }
        _extAsk.value = ExtAsk(url, web, hasGesture)
    }

    /** Play Store web links open as a store ask; true when [url] was one. */
    fun playStoreLink(url: String): Boolean {
        val u = android.net.Uri.parse(url)
        if (u.host != "play.google.com" || u.path?.startsWith("/store/apps/details") != true) return false
        val id = u.getQueryParameter("id") ?: return false
        _extAsk.value = ExtAsk("market://details?id=$id", url, true)
        return true
    }

    /** The answer to [extAsk]: [open] tries the app, then the web fallback, then the store. */
    fun answerExtAsk(open: Boolean) {
        val ask = _extAsk.value ?: return
        _extAsk.value = null
        if (open) runExternalPlan(ask.uri, ask.web, ask.gesture)
    }

    private fun runExternalPlan(uri: String, web: String?, gesture: Boolean) {
        val ctx = getApplication<Application>()
        for (step in ExternalLinks.plan(uri, web, ExternalLinks.packageOf(uri), gesture)) {
            when (step) {
                is ExternalLinks.Plan.Launch -> if (ExternalLinks.launch(ctx, step.uri)) return
                is ExternalLinks.Plan.Web -> { navigateTo(step.url); return }
                is ExternalLinks.Plan.Store -> if (ExternalLinks.openStore(ctx, step.pkg)) return
                ExternalLinks.Plan.Toast -> { if (gesture) toast("No app can open this link"); return }
            }
        }
    }

    /** Native sheets other screens can raise over the browser. */
    enum class NativeSheet { TRANSLATE_LANG }

    private val _nativeSheet = MutableStateFlow<NativeSheet?>(null)
    val nativeSheet: StateFlow<NativeSheet?> = _nativeSheet.asStateFlow()

    fun showNativeSheet(sheet: NativeSheet) { _nativeSheet.value = sheet }

    /** Opens [sheet], or closes it when it is already open; null closes any sheet. */
    fun toggleNativeSheet(sheet: NativeSheet?) {
        _nativeSheet.value = if (sheet == null || _nativeSheet.value == sheet) null else sheet
    }

    /** A blob: download the page hands over in chunks: its Content-Disposition and page. */
    data class BlobCapture(val cd: String?, val pageUrl: String)

    // ── Results of page commands (WebCommandExecutor) ──

    /** Accept-Language for page loads, from the chosen language (e.g. "en-US,en;q=0.9"). */
    fun acceptLanguageHeader(): String {
        val tag = _state.value.languageCode.ifBlank { "en-US" }
        val base = tag.substringBefore('-')
        return if (base != tag) "$tag,$base;q=0.9" else tag
    }

    /** The virtual mouse's point (root-view pixels) in window coordinates. */
    fun mouseWindowPt(wv: android.view.View, x: Float, y: Float): Pair<Float, Float> {
        val root = IntArray(2).also { wv.rootView.getLocationInWindow(it) }
        return (x + root[0]) to (y + root[1])
    }

    /** The virtual mouse's point (root-view pixels) in the WebView's own coordinates. */
    fun mouseToWebView(wv: android.view.View, x: Float, y: Float): android.graphics.PointF {
        val at = IntArray(2).also { wv.getLocationInWindow(it) }
        val root = IntArray(2).also { wv.rootView.getLocationInWindow(it) }
        return android.graphics.PointF(x - (at[0] - root[0]), y - (at[1] - root[1]))
    }

    fun onPageSourceResult(source: String) {
        _state.update { it.copy(pageSourceText = source, sourceEditorText = source, sourceEditorPageUrl = it.tab.url, sourceEditorOpen = true) }
    }

    fun onScreenshotDone(saved: Boolean) {
        toast(if (saved) "Screenshot saved to Pictures/NorletiaPro" else "Couldn't save the screenshot")
    }

    fun onImageList(urls: List<String>) {
        if (urls.isEmpty()) { toast("No images on this page"); return }
        _state.update { it.copy(imageViewerUrls = urls, imageViewerOpen = true) }
    }

    /** Saves the page's images to Downloads, one after another. */
    fun onSavedImages(urls: List<String>) {
        if (urls.isEmpty()) { toast("No images on this page"); return }
        val page = _state.value.tab.url
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            val n = urls.count { u ->
                runCatching { ImageActions.saveBytesToDownloads(app, ImageActions.fetch(u, page, null), ImageActions.fileNameFor(u)) != null }.getOrDefault(false)
            }
            withContext(Dispatchers.Main) { toast("Saved $n of ${urls.size} images to Downloads") }
        }
    }

    fun onImageTextExtracted(text: String) {
        _state.update { it.copy(ocrText = text, ocrBusy = false) }
    }

    /** The page's readable text, held for the read-aloud sheet. */
    fun onPageTextForTts(text: String) {
        _state.update { it.copy(pendingTtsText = text, showTtsSheet = true) }
    }

    // ── Page → app bridge (NorletiaBridge) ──

    /** The tab the user asked to translate; only it (or the translated tab) may send batches. */
    @Volatile internal var trArmedTab: String? = null

    /** When the read-aloud sheet asked the page for its text; the answer is taken once. */
    @Volatile internal var pageTextAskedAt = 0L

    fun bridgeMayTranslate(tabId: String): Boolean = BridgeGate.translate(tabId, trArmedTab, _state.value.translatedTabId)

    fun bridgeMayOcr(): Boolean = _state.value.ocrBusy

    fun bridgeMayBlockArea(tabId: String): Boolean = BridgeGate.blockArea(_state.value.blockAreaMode, tabId, _state.value.activeTabId)

    /** True once for a page-text answer that arrives within the asking window. */
    fun bridgeTakePageText(): Boolean {
        val ok = BridgeGate.pageText(pageTextAskedAt, System.currentTimeMillis())
        if (ok) pageTextAskedAt = 0L
        return ok
    }

    /** Tap-to-hide: the picked element's selector is hidden on this site from now on. */
    fun onBlockAreaSelector(tabId: String, selector: String) {
        val host = UrlUtils.hostOf(tabUrl(tabId)).ifBlank { return }
        _state.update {
            val css = it.blockCssByHost[host].orEmpty() + "$selector{display:none!important}"
            it.copy(blockCssByHost = it.blockCssByHost + (host to css), blockAreaCount = it.blockAreaCount + 1)
        }
    }

    /** The page's share button: {title, text, url} goes to the system share sheet. */
    fun sharePageData(json: String) {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        val body = PageShare.body(o.optString("title"), o.optString("text"), o.optString("url"))
        if (body.isBlank()) return
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_TEXT, body)
        runCatching {
            getApplication<Application>().startActivity(
                android.content.Intent.createChooser(send, null).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun copyPageText(text: String) {
        val cm = getApplication<Application>().getSystemService(android.content.ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(android.content.ClipData.newPlainText("text", text))
        toast("Copied")
    }

    // File names pages give their links (<a download="name">), by link URL.
    private val downloadNames = java.util.concurrent.ConcurrentHashMap<String, String>()

    fun noteDownloadAttr(tabId: String, href: String, name: String) {
        if (tabId.isBlank()) return
        downloadNames[href] = name
        while (downloadNames.size > 100) downloadNames.keys.firstOrNull()?.let { downloadNames.remove(it) }
    }

    /** The server's Content-Disposition, else one made from the link's download name. */
    fun dispositionFor(tabId: String, url: String, cd: String?): String? {
        if (!cd.isNullOrBlank()) return cd
        val name = downloadNames[url]?.takeIf { it.isNotBlank() } ?: return cd
        return if (tabId.isBlank()) cd else "attachment; filename=\"${name.replace("\"", "")}\""
    }

    /** A navigation turned out to be a download: the tab stops loading and keeps its page. */
    fun onDownloadNavigation(tabId: String, origin: String?) {
        updateTab(tabId) { it.copy(isLoading = false, progress = 100, url = if (!it.url.startsWith("http") && origin != null) origin else it.url) }
    }

    // The last form POST each tab sent, replayed when its answer turns out to be a download.
    private val formPosts = java.util.concurrent.ConcurrentHashMap<String, com.norletia.pro.downloads.PageDownloads.FormPost>()

    fun noteFormPost(tabId: String, json: String) {
        com.norletia.pro.downloads.PageDownloads.parsePost(json, System.currentTimeMillis())?.let { formPosts[tabId] = it }
    }

    /**
     * A page download, after the caller's harm check ([approved]: the user went on from its alert).
     * data: links are decoded, blob: links are read from the page in chunks ([onBlobChunk]), a
     * download answering the tab's last form POST is fetched again with that POST, and the rest
     * open the download prompt for the URL.
     */
    fun onPageDownloadRequest(
        url: String, userAgent: String?, contentDisposition: String?, mimeType: String?,
        contentLength: Long, referer: String?, approved: Boolean = false,
    ) {
        val ctx = getApplication<Application>()
        val tabId = _state.value.activeTabId
        when {
            url.startsWith("data:", true) -> viewModelScope.launch(Dispatchers.IO) {
                val opt = runCatching { com.norletia.pro.downloads.DataUrls.toCacheFile(ctx, url) }.getOrNull()
                withContext(Dispatchers.Main) { PageDownloadRequestTask(opt, this@BrowserViewModel, contentDisposition, referer, userAgent).run() }
            }
            url.startsWith("blob:", true) -> {
                val token = UUID.randomUUID().toString()
                blobs[token] = BlobCapture(contentDisposition, referer ?: tabUrl(tabId))
                _webCmd.value = WebCommand.EvaluateJs(com.norletia.pro.downloads.DataUrls.blobReadJs(token, url), tag = "blob")
            }
            else -> {
                val post = com.norletia.pro.downloads.PageDownloads.matchPost(formPosts[tabId], url, System.currentTimeMillis())
                if (post != null) {
                    formPosts.remove(tabId)
                    viewModelScope.launch(Dispatchers.IO) {
                        val file = java.io.File(java.io.File(ctx.cacheDir, "captured").apply { mkdirs() }, UUID.randomUUID().toString().take(12))
                        val fetched = runCatching { com.norletia.pro.downloads.PageDownloads.fetchPost(post, referer, userAgent, file) }.getOrNull()
                        withContext(Dispatchers.Main) {
                            PostDownloadToast(fetched, file, this@BrowserViewModel, contentDisposition, post, referer.orEmpty(), userAgent.orEmpty(), mimeType)()
                        }
                    }
                    return
                }
                val name = DownloadPrompt.suggestName(url, contentDisposition, mimeType)
                val ext = com.norletia.pro.downloads.DlNames.extOf(name)
                DownloadPrompt.show(DownloadPrompt.Request(
                    title = name.substringBeforeLast('.').ifBlank { "download" },
                    pageUrl = referer, referer = referer, userAgent = userAgent,
                    options = listOf(DownloadPrompt.Option(
                        label = ext.uppercase().ifBlank { "File" }, url = url, kind = DownloadPrompt.kindFor(url, mimeType),
                        mime = mimeType.orEmpty(), ext = ext, sizeBytes = contentLength, userAgent = userAgent.orEmpty(),
                    )),
                    contentDisposition = contentDisposition,
                ))
            }
        }
    }

    // blob: files being read from the page, by token, with the bytes so far.
    private val blobs = java.util.concurrent.ConcurrentHashMap<String, BlobCapture>()

    private fun blobFile(token: String) =
        java.io.File(java.io.File(getApplication<Application>().cacheDir, "captured").apply { mkdirs() }, "blob-" + token.take(12))

    /** One base64 chunk of a blob: file; the last one opens the save prompt. */
    fun onBlobChunk(token: String, seq: Int, b64: String, last: Boolean, mime: String?) {
        val capture = blobs[token] ?: return
        val file = blobFile(token)
        runCatching {
            val bytes = java.util.Base64.getMimeDecoder().decode(b64)
            java.io.FileOutputStream(file, seq > 0).use { it.write(bytes) }
        }.onFailure { onBlobError(token, it.message); return }
        if (!last) return
        blobs.remove(token)
        val m = mime.orEmpty()
        val D = com.norletia.pro.downloads.DlNames
        val ext = D.extForMime(m) ?: D.sniff(D.head(file)) ?: ""
        val opt = com.norletia.pro.downloads.DownloadPrompt.Option(
            ext.uppercase().ifBlank { "File" }, "file://${file.absolutePath}",
            "local", m, ext, 0, file.length(), "", file.absolutePath,
        )
        viewModelScope.launch { showBlobDownload(capture, opt) }
    }

    /** The page could not read its blob: file. */
    fun onBlobError(token: String, msg: String?) {
        if (blobs.remove(token) == null) return
        blobFile(token).delete()
        toast("This file couldn't be read from the page" + (msg?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""))
    }

    /** A tap on a page video's download button (`{src,title,page}`): its source goes to the download path. */
    fun onMediaDownloadTap(tabId: String, json: String) {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        val src = o.optString("src")
        if (src.isBlank()) { promptMainVideo(); return }
        onPageDownloadRequest(src, null, null, o.optString("mime").ifBlank { null }, -1L, o.optString("page").ifBlank { tabUrl(tabId) })
    }

    /** The download prompt for the page's main video, [preferred] source first. */
    fun promptMainVideo(preferred: String? = null) {
        val info = _state.value.mainVideo ?: run { toast("No video found on this page"); return }
        var options = DownloadPrompt.optionsFrom(info.downloadable)
        if (preferred != null) options = options.sortedWith(PromptMainVideoComparator(preferred))
        DownloadPrompt.show(DownloadPrompt.Request(
            title = info.title.ifBlank { "video" }, pageUrl = info.pageUrl, referer = info.pageUrl, userAgent = null,
            options = options, blockedReason = info.downloadBlockedReason,
        ))
    }

    /** Saves the active page offline as a web archive (Menu › Save page). */
    fun savePageOffline() {
        val (id, file) = com.norletia.pro.saved.SavedPages.newArchive(getApplication(), _state.value.tab.title)
        _webCmd.value = WebCommand.SaveWebArchive(file.absolutePath, id)
    }

    /** The web archive was written to [written] (null: failed): it joins the saved pages. */
    fun onWebArchiveSaved(id: String, path: String, written: String?, title: String, pageUrl: String, favicon: android.graphics.Bitmap?) {
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val page = if (written == null) null
                else runCatching { com.norletia.pro.saved.SavedPages.onArchiveWritten(ctx, id, java.io.File(written), title, pageUrl, favicon) }.getOrNull()
            if (page == null) java.io.File(path).delete()
            withContext(Dispatchers.Main) { WebArchiveSavedToast(this@BrowserViewModel, page)() }
        }
    }

    // ── Small helpers other parts call ──

    /** The active tab's live WebView is brought back into view (after the home/results screen hid it). */
    fun ensureVisibleActive() {
        val s = _state.value
        if (s.tab.url.isNotBlank() && s.showHome) _state.update { it.copy(showHome = false) }
    }

    /** JSON object of strings to a map; bad input gives an empty map. */
    fun parseStringMap(json: String): Map<String, String> = try {
        val o = JSONObject(json.ifBlank { "{}" })
        o.keys().asSequence().associateWith { o.optString(it) }
    } catch (_: Throwable) { emptyMap() }

    /** JSON array of strings to a set; bad input gives an empty set. */
    fun parseStringSet(json: String): Set<String> = try {
        val a = JSONArray(json.ifBlank { "[]" })
        (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }.toSet()
    } catch (_: Throwable) { emptySet() }

    /** A shop result's price as a number (the "price" extra, digits only), or null when it has none. */
    fun priceOf(r: AResult): Double? =
        r.extra["price"]?.replace(Regex("[^0-9.]"), "")?.trimEnd('.')?.toDoubleOrNull()

    /** Shop results in the Sort picker's order ("price_low", "price_high", "rating"; else as found). */
    fun sortShopResults(list: List<AResult>, key: String): List<AResult> = when (key) {
        "price_low" -> list.sortedWith(BrowserViewModelSortShopResultsCompareBy(nullsLast(naturalOrder()), this))
        "price_high" -> list.sortedWith(BrowserViewModelSortShopResultsCompareBy(nullsLast(reverseOrder()), this))
        "rating" -> list.sortedWith(BrowserViewModelSortShopResultsByRatingDesc())
        else -> list
    }

    // The live search.engine session of the shop screen (typed in BrowserViewModelShop.kt).
    internal var shopSessionRef: Any? = null

    /** Opens or closes the main-video actions sheet. */
    fun openVideoActions(open: Boolean) {
        _state.update { it.copy(showVideoActions = open, mainVideoShownAt = if (open) System.currentTimeMillis() else it.mainVideoShownAt) }
    }

    /** The page's translate script reports how a translation went. */
    fun onTranslateResult(json: String?) {
        val status = runCatching { JSONObject(json ?: "{}").optString("status") }.getOrDefault("")
        when (status) {
            "rate_limit" -> _state.update { it.copy(trPhase = null, showTranslateRetry = true,
                translateErrorMessage = "The translation service is busy (too many requests).\nTap Retry in a minute.") }
            "error", "failed" -> _state.update { it.copy(trPhase = null, showTranslateRetry = true,
                translateErrorMessage = "Translation failed.\nTap Retry.") }
            "done", "ok" -> _state.update { it.copy(trPhase = null, showTranslateRetry = false, translateErrorMessage = "", translatedTabId = it.activeTabId) }
            else -> _state.update { it.copy(trPhase = status.ifBlank { null }) }
        }
    }

    companion object {
        /** When a page last opened the file picker (the app leaving for it is not a real leave). */
        @Volatile var pickerAt: Long = 0L

        /** Bookmarks JSON (array of {id,title,url,createdAt,isIncognito,safeSet}); bad input gives none. */
        fun parseBookmarks(json: String): List<Bookmark> = try {
            val a = JSONArray(json.ifBlank { "[]" })
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                val url = o.optString("url")
                if (url.isBlank()) return@mapNotNull null
                Bookmark(
                    id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                    title = o.optString("title").ifBlank { url },
                    url = url,
                    createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                    isIncognito = o.optBoolean("isIncognito", false),
                    safeSet = o.optBoolean("safeSet", false),
                )
            }
        } catch (_: Throwable) { emptyList() }

        /** History JSON (array of {title,url,visitedAt}); bad input gives none. */
        fun parseHistory(json: String): List<HistoryEntry> = try {
            val a = JSONArray(json.ifBlank { "[]" })
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                val url = o.optString("url")
                if (url.isBlank()) return@mapNotNull null
                HistoryEntry(title = o.optString("title").ifBlank { url }, url = url,
                    visitedAt = o.optLong("visitedAt", System.currentTimeMillis()))
            }
        } catch (_: Throwable) { emptyList() }
    }
}
