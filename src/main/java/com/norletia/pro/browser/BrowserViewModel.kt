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

    /** At most two page-translate batches talk to the translate service at once. */
    internal val trGate = Semaphore(2)

    /** Per tab: [items translated, items in the page]. */
    internal val trProgress: MutableMap<String, IntArray> = java.util.concurrent.ConcurrentHashMap()

    init {
        viewModelScope.launch { restoreTabs() }
        startTabSaving()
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

    fun goBack() { _webCmd.value = WebCommand.GoBack }

    fun goForward() { _webCmd.value = WebCommand.GoForward }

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
        _state.update { s ->
            s.copy(
                activeTabId = tabId,
                tabs = s.tabs.map { if (it.id == tabId) it.copy(lastActiveAt = System.currentTimeMillis()) else it },
                addressText = tab.url,
                showHome = tab.url.isBlank(),
                showTabSwitcher = false,
            )
        }
    }

    /** Closes [tabId] (the active tab by default); the last tab is replaced by a fresh one. */
    fun closeTab(tabId: String = _state.value.activeTabId) {
        val s = _state.value
        val idx = s.tabs.indexOfFirst { it.id == tabId }
        if (idx < 0) return
        val closed = s.tabs[idx]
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
    }

    /** Reopens the most recently closed tab. */
    fun reopenClosedTab() {
        val last = _state.value.closedTabs.lastOrNull() ?: return
        _state.update { it.copy(closedTabs = it.closedTabs.dropLast(1)) }
        newTab(last.url, false)
    }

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
        _state.update { s ->
            if (tabs.isEmpty()) return@update s.copy(tabsRestored = true, crashRecoveryPrompt = false)
            // Tabs the user opened before the restore finished stay open after the restored ones.
            val opened = s.tabs.filter { it.url.isNotBlank() || it.id != "main" }
            val all = (tabs + opened).distinctBy { it.id }
            val act = all.firstOrNull { it.id == s.activeTabId && it in opened } ?: all.firstOrNull { it.id == active } ?: all.last()
            s.copy(tabs = all, activeTabId = act.id, addressText = act.url, showHome = act.url.isBlank(),
                tabsRestored = true, crashRecoveryPrompt = false)
        }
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

    /** Opens or closes the main-video actions sheet. */
    fun openVideoActions(open: Boolean) {
        _state.update { it.copy(showVideoActions = open, mainVideoShownAt = if (open) System.currentTimeMillis() else it.mainVideoShownAt) }
    }

    /** The page's translate script reports how a translation went. */
    fun onTranslateResult(json: String?) {
        val status = runCatching { JSONObject(json ?: "{}").optString("status") }.getOrDefault("")
        when (status) {
            "rate_limit" -> _state.update { it.copy(trPhase = null, trFailed = true,
                trInfo = "The translation service is busy (too many requests).\nTap Retry in a minute.") }
            "error", "failed" -> _state.update { it.copy(trPhase = null, trFailed = true,
                trInfo = "Translation failed.\nTap Retry.") }
            "done", "ok" -> _state.update { it.copy(trPhase = null, trFailed = false, trInfo = null, translatedTabId = it.activeTabId) }
            else -> _state.update { it.copy(trPhase = status.ifBlank { null }) }
        }
    }

    companion object {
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
