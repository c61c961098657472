package com.norletia.pro.browser

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import com.norletia.pro.data.model.BrowserTab
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.ui.Notices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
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

    val prefs: SharedPreferences = app.getSharedPreferences("norletia_browser", Context.MODE_PRIVATE)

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
}
