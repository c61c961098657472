package com.norletia.pro.browser

import android.app.Application
import android.webkit.WebView
import androidx.lifecycle.viewModelScope
import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest
import com.norletia.pro.ui.mouse.MouseMapping
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import com.norletia.pro.voice.VoiceCommand
import com.norletia.pro.voice.VoiceCommands
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Members the navigation host, browser chrome, pickers, floating search and virtual mouse call on
// the one BrowserViewModel; the work goes through its state and its WebView command channel.

/* ───────────────────────── menus, switcher, pickers ───────────────────────── */

fun BrowserViewModel.toggleMenu(open: Boolean) = _state.update { it.copy(showMenu = open) }

fun BrowserViewModel.toggleTabSwitcher(open: Boolean) = _state.update { it.copy(showTabSwitcher = open) }

fun BrowserViewModel.toggleEnginePicker(open: Boolean) = _state.update { it.copy(showEnginePicker = open) }

fun BrowserViewModel.toggleLanguagePicker(open: Boolean) = _state.update { it.copy(showLanguagePicker = open) }

/** Makes [id] the search engine for typed queries and remembers it. */
fun BrowserViewModel.selectEngine(id: String) {
    _state.update { it.copy(searchEngineId = id, showEnginePicker = false) }
    viewModelScope.launch { prefs.setSearchEngine(id) }
}

/** Makes [code] the search language and remembers it. */
fun BrowserViewModel.selectLanguage(code: String) {
    _state.update { it.copy(languageCode = code, showLanguagePicker = false) }
    viewModelScope.launch { prefs.setLanguage(code) }
}

/** Shows the floating search box (true, from the menu) or closes it (false: dismiss, result picked). */
fun BrowserViewModel.openFloatingSearch(prefill: Boolean) {
    _state.update { it.copy(floatingSearch = prefill, showMenu = if (prefill) false else it.showMenu) }
}

fun BrowserViewModel.closeSearchOverlay() = _state.update { it.copy(floatingSearch = false, suggestions = emptyList()) }

/** Searches (or loads) [text] from the floating search box, closing it. */
fun BrowserViewModel.submitFloatingSearch(text: String) {
    if (text.isBlank()) return
    closeSearchOverlay()
    if (!Suggest.looksLikeUrl(text)) PersonalSuggest.record(text.trim(), _state.value.tab.isIncognito)
    navigateTo(text.trim())
}

/* ───────────────────────── address bar ───────────────────────── */

private val suggestJobs = WeakHashMap<BrowserViewModel, Job>()

internal fun BrowserUiState.historyPairs() = history.map { it.title to it.url }
private fun BrowserUiState.bookmarkPairs() = bookmarks.map { it.title to it.url }

/**
 * The omnibox text changed: keeps it, inline-completes a known host, and lists local matches at
 * once and the remote suggestions (incognito tabs never ask the server) after a short pause.
 */
fun BrowserViewModel.updateAddress(text: String) {
    val s = _state.value
    val host = Suggest.inlineCompletion(text, s.historyPairs(), s.bookmarkPairs())
    val typed = text.trim().lowercase().removePrefix("https://").removePrefix("http://")
    val suffix = if (host != null && host.startsWith(typed)) host.removePrefix(typed) else ""
    val local = PersonalSuggest.mergeAbove(PersonalSuggest.typedRows(text, s.historyPairs(), s.tab.isIncognito),
        Suggest.build(text, s.historyPairs(), s.bookmarkPairs(), emptyList(), host))
    _state.update {
        it.copy(addressText = text, inlineSuffix = suffix, inlineUrl = if (host != null) "https://$host/" else "", suggestions = local)
    }
    suggestJobs.remove(this)?.cancel()
    if (text.isBlank() || Suggest.looksLikeUrl(text) || s.tab.isIncognito) return
    suggestJobs[this] = viewModelScope.launch {
        delay(150)
        val remote = withContext(Dispatchers.IO) { Suggest.remote(text.trim(), s.languageCode.substringBefore('-')) }
        val now = _state.value
        if (now.addressText != text) return@launch
        val items = PersonalSuggest.mergeAbove(PersonalSuggest.typedRows(text, now.historyPairs(), s.tab.isIncognito),
            Suggest.build(text, now.historyPairs(), now.bookmarkPairs(), remote.map { Suggest.Remote(it) }, host))
        _state.update { it.copy(suggestions = items) }
    }
}

/** The omnibox got focus: an empty bar shows past searches, top sites and recent pages (none in a private tab), a bar showing its page's address top sites and recent pages, typed text its matches. */
fun BrowserViewModel.onOmniboxFocus() {
    val s = _state.value
    if (s.addressText.isBlank()) {
        // Like typed text's remote rows: a blur or a keystroke cancels rows still on their way.
        suggestJobs.put(this, viewModelScope.launch { showZeroSuggest(s.tab.isIncognito, s) })?.cancel()
    } else if (s.addressText == s.tab.url) {
        _state.update { it.copy(suggestions = Suggest.zeroSuggest(it.historyPairs())) }
    } else {
        updateAddress(s.addressText)
    }
}

fun BrowserViewModel.clearSuggestions() {
    suggestJobs.remove(this)?.cancel()
    _state.update { it.copy(suggestions = emptyList(), inlineSuffix = "", inlineUrl = "") }
}

/** Loads what the omnibox holds (with its inline completion accepted), or [text] when given. */
fun BrowserViewModel.submitAddressOrSearch(text: String? = null) {
    val s = _state.value
    val input = text ?: if (s.inlineSuffix.isNotEmpty()) s.inlineUrl.ifBlank { s.addressText + s.inlineSuffix } else s.addressText
    clearSuggestions()
    if (input.isBlank()) return
    if (!Suggest.looksLikeUrl(input)) {
        com.norletia.pro.smart.SmartPopouts.onSearch(getApplication<Application>(), input.trim(), s.tab.isIncognito)
        PersonalSuggest.record(input.trim(), s.tab.isIncognito)
    }
    navigateTo(input)
}

fun BrowserViewModel.pickSuggestion(item: Suggest.Item) = submitAddressOrSearch(item.url.ifBlank { item.text })

/** Puts a suggestion's text into the omnibox to edit it further. */
fun BrowserViewModel.insertSuggestion(item: Suggest.Item) {
    updateAddress(item.url.ifBlank { item.text })
}

/** Drops [item] from the list; a past search is forgotten and a frequent page hidden for good. */
fun BrowserViewModel.removeSuggestion(item: Suggest.Item) {
    PersonalSuggest.remove(item)
    _state.update { s -> s.copy(suggestions = s.suggestions.filterNot { it.key == item.key }) }
}

/* ───────────────────────── routes ───────────────────────── */

private val returnRoutes = WeakHashMap<BrowserViewModel, String>()

/** Opens [url] from a library screen; Back on the page then returns to the [route] it came from. */
fun BrowserViewModel.openFromScreen(url: String, route: String) {
    returnRoutes[this] = route
    navigateTo(url)
}

/** The screen a page was opened from, once: the next Back goes there instead of page history. */
fun BrowserViewModel.consumeReturnRoute(): String? = returnRoutes.remove(this)

/** Shows the home page over the active tab. */
fun BrowserViewModel.openHome() {
    clearSuggestions()
    _state.update { it.copy(showHome = true, showNorletiaResults = false, addressText = "", showMenu = false) }
}

/* ───────────────────────── virtual mouse ───────────────────────── */

// Overlay origin in window pixels, per view model (the state keeps the overlay size).
private val mouseOrigins = WeakHashMap<BrowserViewModel, FloatArray>()

private val BrowserUiState.fx: Float get() = if (mouseX < 0f) 0.5f else mouseX
private val BrowserUiState.fy: Float get() = if (mouseY < 0f) 0.5f else mouseY
private fun BrowserUiState.px(): Float = MouseMapping.fracToPx(fx, mouseViewportW)
private fun BrowserUiState.py(): Float = MouseMapping.fracToPx(fy, mouseViewportH)

fun BrowserViewModel.setVirtualMouse(on: Boolean) =
    _state.update { it.copy(virtualMouse = on, mouseDragArmed = false, mouseDragging = false) }

fun BrowserViewModel.showVirtualMouse(on: Boolean) = setVirtualMouse(on)

fun BrowserViewModel.toggleVirtualMouse() = setVirtualMouse(!_state.value.virtualMouse)

/** The overlay's size (and window origin) in pixels; cursor positions are fractions of it. */
fun BrowserViewModel.updateMouseViewport(w: Int, h: Int, x: Float = Float.NaN, y: Float = Float.NaN) {
    if (!x.isNaN() && !y.isNaN() && (x != 0f || y != 0f || mouseOrigins[this] == null)) mouseOrigins[this] = floatArrayOf(x, y)
    val s = _state.value
    if (s.mouseViewportW != w.toFloat() || s.mouseViewportH != h.toFloat()) {
        _state.update { it.copy(mouseViewportW = w.toFloat(), mouseViewportH = h.toFloat()) }
    }
}

/** Overlay pixels → window pixels. */
fun BrowserViewModel.mouseWindowPt(wv: WebView, x: Float, y: Float): Pair<Float, Float> {
    val o = mouseOrigins[this] ?: floatArrayOf(0f, 0f)
    return (x + o[0]) to (y + o[1])
}

/** Overlay pixels → pixels inside [wv], clamped to its bounds. */
fun BrowserViewModel.mouseToWebView(wv: WebView, x: Float, y: Float): MouseMapping.Pt {
    val o = mouseOrigins[this] ?: floatArrayOf(0f, 0f)
    val loc = IntArray(2)
    wv.getLocationInWindow(loc)
    return MouseMapping.overlayToWebView(x, y, o[0], o[1], loc[0].toFloat(), loc[1].toFloat(), wv.width.toFloat(), wv.height.toFloat())
}

/** Moves the cursor to a fraction of the overlay; while dragging the page gets the drag move. */
fun BrowserViewModel.moveMouseToNormalized(nx: Float, ny: Float, phase: String = "move") {
    _state.update { it.copy(mouseX = nx.coerceIn(0f, 1f), mouseY = ny.coerceIn(0f, 1f)) }
    val s = _state.value
    _webCmd.value = if (phase == "drag" || s.mouseDragging) WebCommand.MouseDrag(s.px(), s.py(), "move")
    else WebCommand.MouseHover(s.px(), s.py())
}

fun BrowserViewModel.nudgeMouse(dx: Float, dy: Float) {
    val s = _state.value
    moveMouseToNormalized(s.fx + dx, s.fy + dy, if (s.mouseDragging) "drag" else "move")
}

/** One arrow-key step (5% of the overlay) in the direction given. */
fun BrowserViewModel.mouseStep(dx: Float, dy: Float, dragging: Boolean) {
    val s = _state.value
    moveMouseToNormalized(s.fx + dx * 0.05f, s.fy + dy * 0.05f, if (dragging) "drag" else "move")
}

fun BrowserViewModel.snapMouseToNearestCorner() {
    val s = _state.value
    moveMouseToNormalized(if (s.fx < 0.5f) 0.02f else 0.98f, if (s.fy < 0.5f) 0.02f else 0.98f)
}

fun BrowserViewModel.mouseClick() {
    val s = _state.value
    _webCmd.value = WebCommand.MouseClick(s.px(), s.py(), secondary = false)
}

fun BrowserViewModel.mouseLeftClick() = mouseClick()

fun BrowserViewModel.mouseRightClick() {
    val s = _state.value
    _webCmd.value = WebCommand.MouseClick(s.px(), s.py(), secondary = true)
}

fun BrowserViewModel.mouseDoubleClick() {
    val s = _state.value
    _webCmd.value = WebCommand.MouseDoubleClick(s.px(), s.py())
}

fun BrowserViewModel.mouseLongPress() {
    val s = _state.value
    _webCmd.value = WebCommand.MouseLongPress(s.px(), s.py())
}

/** Vertical wheel at the cursor; positive [dy] scrolls down. */
fun BrowserViewModel.mouseScroll(dy: Float) {
    val s = _state.value
    _webCmd.value = WebCommand.MouseScroll(s.px(), s.py(), dy)
}

fun BrowserViewModel.mouseScrollX(dx: Float) {
    val s = _state.value
    _webCmd.value = WebCommand.MouseScroll(s.px(), s.py(), 0f, dx)
}

fun BrowserViewModel.mouseDragBegin() {
    val s = _state.value
    _state.update { it.copy(mouseDragging = true) }
    _webCmd.value = WebCommand.MouseDrag(s.px(), s.py(), "start")
}

fun BrowserViewModel.mouseDragMove() {
    val s = _state.value
    if (s.mouseDragging) _webCmd.value = WebCommand.MouseDrag(s.px(), s.py(), "move")
}

/** Ends a drag in progress (the page gets the drop) and disarms the button. */
fun BrowserViewModel.mouseDragEnd() {
    val s = _state.value
    _state.update { it.copy(mouseDragging = false, mouseDragArmed = false) }
    if (s.mouseDragging) _webCmd.value = WebCommand.MouseDrag(s.px(), s.py(), "end")
}

/** Left button held (drag starts) or released (drag ends). */
fun BrowserViewModel.mouseLeftButton(down: Boolean) = if (down) mouseDragBegin() else mouseDragEnd()

/** A press-and-hold on the trackpad arms the left button for a drag. */
fun BrowserViewModel.mouseHoldStart() = _state.update { it.copy(mouseDragArmed = true) }

fun BrowserViewModel.toggleMouseDragArm() {
    if (_state.value.mouseDragging) mouseDragEnd() else _state.update { it.copy(mouseDragArmed = !it.mouseDragArmed) }
}

/* ───────────────────────── engines and languages ───────────────────────── */

/** Searches [q] with the engine [id], which becomes the selected engine. */
fun BrowserViewModel.searchWithEngine(id: String, q: String) {
    selectEngine(id)
    navigateTo(q)
}

fun BrowserViewModel.nextSearchEngine() {
    val all = com.norletia.pro.data.model.SearchEngines.all
    val i = all.indexOfFirst { it.id == _state.value.searchEngineId }
    selectEngine(all[(i + 1).mod(all.size)].id)
}

fun BrowserViewModel.nextLanguage() {
    val all = com.norletia.pro.data.model.WorldLanguages.all
    val i = all.indexOfFirst { it.code == _state.value.languageCode }
    selectLanguage(all[(i + 1).mod(all.size)].code)
}

fun BrowserViewModel.selectTab(tabId: String) = switchTab(tabId)

/** Back to the results page a tapped result hid. */
fun BrowserViewModel.showSearchResultsAgain() =
    _state.update { it.copy(showNorletiaResults = true, showHome = false, floatingSearch = false) }

/* ───────────────────────── page dialogs and sheets ───────────────────────── */

fun BrowserViewModel.openFindDialog(open: Boolean) = _state.update { it.copy(findDialogOpen = open) }

/** Highlights [q] in the page; a blank query clears the highlights. */
fun BrowserViewModel.findInPage(q: String) {
    _state.update { it.copy(findInPage = q) }
    _webCmd.value = if (q.isBlank()) WebCommand.ClearFind else WebCommand.FindInPage(q)
}

/** Page text zoom in percent (50–300). */
fun BrowserViewModel.setTextZoom(percent: Int) {
    val p = percent.coerceIn(50, 300)
    _state.update { it.copy(textZoomPercent = p) }
    _webCmd.value = WebCommand.SetTextZoom(p)
}

fun BrowserViewModel.toggleNightMode() = _state.update { it.copy(nightMode = !it.nightMode) }
fun BrowserViewModel.toggleScreenFilter() = _state.update { it.copy(screenFilter = !it.screenFilter) }
fun BrowserViewModel.toggleOneHanded() = _state.update { it.copy(oneHanded = !it.oneHanded) }
fun BrowserViewModel.toggleBlockArea() = _state.update { it.copy(blockAreaMode = !it.blockAreaMode) }
fun BrowserViewModel.toggleTranslatePicker(open: Boolean) = _state.update { it.copy(showTranslatePicker = open) }
fun BrowserViewModel.openAdBlockSheet(open: Boolean) = _state.update { it.copy(showAdBlockSheet = open) }
fun BrowserViewModel.openAddPageSheet(open: Boolean) = _state.update { it.copy(showAddPageSheet = open) }
fun BrowserViewModel.openTtsSheet(open: Boolean) = _state.update { it.copy(showTtsSheet = open) }
fun BrowserViewModel.openTextSizeSheet(open: Boolean) = _state.update { it.copy(showTextSizeSheet = open) }
fun BrowserViewModel.openBrightnessSheet(open: Boolean) = _state.update { it.copy(showBrightnessSheet = open) }
fun BrowserViewModel.openSavedPages(open: Boolean) = _state.update { it.copy(savedPagesOpen = open) }
fun BrowserViewModel.openDownloads(open: Boolean) = _state.update { it.copy(downloadsOpen = open) }
fun BrowserViewModel.openDnsSheet(open: Boolean) = _state.update { it.copy(showDnsSheet = open) }
fun BrowserViewModel.openMemo(open: Boolean) = _state.update { it.copy(memoOpen = open) }

/** The memo of the active page. */
fun BrowserViewModel.setMemoText(text: String) = _state.update { s ->
    s.copy(memoText = text, memosByUrl = if (s.tab.url.isBlank()) s.memosByUrl else s.memosByUrl + (s.tab.url to text))
}

fun BrowserViewModel.closeImageViewer() = _state.update { it.copy(imageViewerOpen = false, imageViewerUrls = emptyList()) }
fun BrowserViewModel.dismissToast() = _state.update { it.copy(toastMessage = "") }
fun BrowserViewModel.dismissPageSource() = _state.update { it.copy(pageSourceText = "") }
fun BrowserViewModel.dismissOcr() = _state.update { it.copy(ocrText = "") }
fun BrowserViewModel.dismissTranslateRetry() = _state.update { it.copy(showTranslateRetry = false, translateErrorMessage = "") }
fun BrowserViewModel.requestClearBrowsingData() = _state.update { it.copy(confirmClearData = true, showMenu = false) }
fun BrowserViewModel.dismissClearDataConfirm() = _state.update { it.copy(confirmClearData = false) }

/** Opens the Safe mode dialog: its panel while Safe mode is on, else the turn-on step (with an optional PIN). */
fun BrowserViewModel.openSafeModePanel() {
    _state.update { it.copy(showMenu = false) }
    com.norletia.pro.privacy.SafeModeUi.open(
        if (_state.value.safeMode) com.norletia.pro.privacy.SafeModeUi.Step.PANEL else com.norletia.pro.privacy.SafeModeUi.Step.CREATE,
    )
}

fun BrowserViewModel.dismissSafePin() = _state.update { it.copy(safePinMode = "off", safePinError = "") }

fun BrowserViewModel.requestPageSource() { _webCmd.value = WebCommand.RequestPageSource }
fun BrowserViewModel.requestScreenshot() { _webCmd.value = WebCommand.RequestScreenshot }
fun BrowserViewModel.requestSaveAllImages() { _webCmd.value = WebCommand.RequestSaveImages }

/** Runs [js] in the active page. */
fun BrowserViewModel.runPageJs(js: String) { _webCmd.value = WebCommand.EvaluateJs(js, tag = "page") }

/** Reload from the menu: closes it and reloads the page (or refreshes nothing on Home). */
fun BrowserViewModel.menuReload() {
    toggleMenu(false)
    if (!_state.value.showHome) reload()
}

/** Reopens the last closed tab; false when none is left. */
fun BrowserViewModel.reopenLastClosedTab(): Boolean {
    if (_state.value.closedTabs.isEmpty()) return false
    reopenClosedTab()
    return true
}

/** Opens [url] in a new tab behind the active one (links from other apps, [ExternalLinkMode.BACKGROUND]). */
fun BrowserViewModel.openUrlInBackgroundTab(url: String) {
    val tab = com.norletia.pro.data.model.BrowserTab(id = java.util.UUID.randomUUID().toString(), url = url)
    _state.update { it.copy(tabs = it.tabs + tab) }
    toast("Opened in a background tab")
}

/* ───────────────────────── Tor, torrent and group tabs ───────────────────────── */

private fun BrowserViewModel.addModeTab(tor: Boolean, torrent: Boolean) {
    val tab = com.norletia.pro.data.model.BrowserTab(id = java.util.UUID.randomUUID().toString(), isTor = tor, isTorrent = torrent)
    _state.update { it.copy(tabs = it.tabs + tab, activeTabId = tab.id, showHome = true, addressText = "", showTabSwitcher = false) }
}

/** Opens a Tor tab (home page), starting the Tor service when it is not up. */
fun BrowserViewModel.newTorTab() {
    com.norletia.pro.tor.Tor.start(getApplication<Application>())
    addModeTab(tor = true, torrent = false)
}

fun BrowserViewModel.newTor() = newTorTab()

/** Opens a torrent tab (home page): its magnet and .torrent links go to the torrent engine. */
fun BrowserViewModel.newTorrentTab() = addModeTab(tor = false, torrent = true)

fun BrowserViewModel.newTorrent() = newTorrentTab()

/** A new tab in the tab switcher's group [mode] (TorGroup: normal, torrent, incognito, Tor). */
fun BrowserViewModel.newTabInGroup(mode: Int) {
    when (mode) {
        com.norletia.pro.tor.TorGroup.TOR -> newTorTab()
        com.norletia.pro.tor.TorGroup.TORRENT -> newTorrentTab()
        else -> newTab(mode == com.norletia.pro.tor.TorGroup.INCOGNITO)
    }
}

/** Turns Tor off: its tabs close and the service stops. */
fun BrowserViewModel.turnOffTor() {
    closeTabs(_state.value.tabs.filter { it.isTor }.map { it.id })
    com.norletia.pro.tor.Tor.setEnabled(getApplication<Application>(), false)
}

/** New Tor circuits for the next requests; the active Tor page reloads on them. */
fun BrowserViewModel.torNewIdentity() {
    if (com.norletia.pro.tor.Tor.newIdentity()) {
        toast("New Tor identity")
        if (_state.value.tab.isTor && _state.value.tab.url.isNotBlank()) reload()
    } else {
        toast("Tor is not running")
    }
}

/** Opens a tab in a container of its own (separate cookies and storage). */
fun BrowserViewModel.newContainerTab() {
    val id = newTab(false)
    val c = Containers.attach(id)
    toast("Container tab ${c.no}")
}

/* ───────────────────────── menu toggles ───────────────────────── */

/** Desktop or mobile site for the active page's site; true when it is now desktop. */
fun BrowserViewModel.toggleDesktopForSite(): Boolean {
    val on = DesktopSites.toggle(getApplication<Application>(), _state.value.tab.url)
    _webCmd.value = WebCommand.SetDesktopMode(_state.value.desktopMode)
    return on
}

fun BrowserViewModel.toggleMediaBar() = _state.update { it.copy(showMediaSheet = !it.showMediaSheet) }

fun BrowserViewModel.openMediaMode() = _state.update { it.copy(showMediaSheet = true) }

/** The auto-workflow (habits) tile: pinned over the page, or unpinned. */
fun BrowserViewModel.openAutoWorkflow(open: Boolean) {
    if (open) com.norletia.pro.smart.HabitUi.showH(getApplication<Application>())
    else com.norletia.pro.smart.HabitUi.hPinned = false
}

/** The active page's (title, url) for the share sheet. */
fun BrowserViewModel.shareCurrentUrl(cb: (String, String) -> Unit) {
    val t = _state.value.tab
    if (t.url.isBlank()) { toast("Nothing to share"); return }
    cb(t.title, t.url)
}

/** Saves the active page as a web archive for offline reading (Saved pages). */
fun BrowserViewModel.savePageOffline() {
    val t = _state.value.tab
    if (t.url.isBlank()) { toast("Open a page first"); return }
    val (id, file) = com.norletia.pro.saved.SavedPages.newArchive(getApplication<Application>(), t.title)
    _webCmd.value = WebCommand.SaveWebArchive(file.path, id)
}

/* ───────────────────────── DNS, safe mode, clearing ───────────────────────── */

/** The DNS hint picked in the DNS sheet ("System default" or a private-DNS provider). */
fun BrowserViewModel.applyDnsHint(option: String) = _state.update { it.copy(dnsHint = option, showDnsSheet = false) }

/** Secure DNS (DNS over HTTPS) for page loads. */
fun BrowserViewModel.setSecureDns(mode: com.norletia.pro.net.SecureDns.Mode) {
    com.norletia.pro.net.SecureDns.set(getApplication<Application>(), mode)
    _state.update { it.copy(secureDnsRev = it.secureDnsRev + 1, showDnsSheet = false) }
}

/** The safe-mode PIN panel's entry: "set" stores a new PIN and keeps safe mode on, "unlock" turns it off. */
fun BrowserViewModel.submitSafePin(pin: String) {
    val ctx = getApplication<Application>()
    val P = com.norletia.pro.privacy.SafePin
    if (_state.value.safePinMode == "set") {
        if (!P.set(ctx, pin)) {
            _state.update { it.copy(safePinError = "The PIN must be exactly ${P.LEN} digits") }
            return
        }
        _state.update { it.copy(safePinMode = "off", safePinError = "", safePinHasStored = true) }
        setSafeModeEnabled(true)
        return
    }
    viewModelScope.launch {
        val legacy = runCatching { legacySafePin() }.getOrNull()
        val err = withContext(Dispatchers.IO) { com.norletia.pro.privacy.SafeModeUi.message(P.check(ctx, pin, legacy)) }
        if (err != null) { _state.update { it.copy(safePinError = err) }; return@launch }
        _state.update { it.copy(safePinMode = "off", safePinError = "") }
        setSafeModeEnabled(false)
    }
}

/** Clears history, cookies, site storage and form data; the open tabs stay. */
fun BrowserViewModel.clearBrowsingData() {
    _state.update { it.copy(history = emptyList(), closedTabs = emptyList(), confirmClearData = false, suggestions = emptyList()) }
    runCatching { android.webkit.CookieManager.getInstance().removeAllCookies(null) }
    runCatching { android.webkit.WebStorage.getInstance().deleteAllData() }
    @Suppress("DEPRECATION")
    runCatching { android.webkit.WebViewDatabase.getInstance(getApplication<Application>()).clearFormData() }
    viewModelScope.launch(Dispatchers.IO) { runCatching { prefs.setHistoryJson("[]") } }
    toast("Browsing data cleared")
}

/* ───────────────────────── home feeds, results, page translate ───────────────────────── */

/** The home page's trending line, read again for the current theme. */
fun BrowserViewModel.refreshTrendingNow() {
    viewModelScope.launch {
        val id = withContext(Dispatchers.IO) { runCatching { prefs.trendingThemeId.first() }.getOrDefault("default") }
        val ev = com.norletia.pro.home.TrendingFeed.eventForTheme(id)
        _state.update { it.copy(trendingTopic = ev.topic, trendingSummary = ev.summary, trendingThemeId = id, trendingAt = System.currentTimeMillis()) }
    }
}

/** Shows the in-app results page for [text] (searched with the selected engine's results). */
fun BrowserViewModel.showNorletiaResults(text: String) {
    if (text.isBlank()) return
    clearSuggestions()
    _state.update { it.copy(norletiaQuery = text.trim(), addressText = text.trim(), showNorletiaResults = true, showHome = false) }
}

/** Translates the active page through Google's translate proxy, in the same tab. */
fun BrowserViewModel.translateViaSameTabWrap() {
    val s = _state.value
    val url = s.tab.url
    if (url.isBlank() || com.norletia.pro.translate.PageTranslator.isGoogleTranslateWrapperUrl(url)) { toast("Nothing to translate here"); return }
    val tl = s.translateLangCode.ifBlank { s.languageCode }.substringBefore('-')
    _state.update { it.copy(preTranslateUrl = url, showTranslateRetry = false, translateErrorMessage = "") }
    navigateTo("https://translate.google.com/translate?sl=auto&tl=$tl&u=" + java.net.URLEncoder.encode(url, "UTF-8"))
}

/* ───────────────────────── ad blocker (menu's turn-off dialog) ───────────────────────── */

/** True while the built-in ad blocker is on. */
val BrowserViewModel.enableAdBlock: Boolean get() = _state.value.adBlock

/** Turns the built-in ad blocker on or off and remembers it. */
fun BrowserViewModel.toggleAdBlock() {
    val on = !_state.value.adBlock
    _state.update { it.copy(adBlock = on) }
    com.norletia.pro.ui.menu.AdBlocker.ENABLED.value = on
    viewModelScope.launch(Dispatchers.IO) { runCatching { prefs.setAdBlock(on) } }
}

/** The filter-list (uBlock-style) blocking is the same shield as the built-in one: it is turned on or off with it. */
fun BrowserViewModel.toggleUBlock() = toggleAdBlock()

/** The page painter (tap an area to hide it) on or off. */
fun BrowserViewModel.togglePainter() = toggleBlockArea()

/** The page agent: the auto-workflow (habits) tile, pinned over the page. */
fun BrowserViewModel.activateNuAgent() = openAutoWorkflow(true)

/* ───────────────────────── page translate, voice, menu handles ───────────────────────── */

/** The Retry of a failed page translation. */
fun BrowserViewModel.retryPageTranslate() {
    dismissTranslateRetry()
    translateCurrentPage()
}


/** Acts on a spoken command; false when [text] is no command (the caller then searches it). */
fun BrowserViewModel.handleVoiceCommand(text: String): Boolean {
    when (val c = VoiceCommands.parse(text) ?: return false) {
        is VoiceCommand.OpenSite -> navigateTo(c.url)
        is VoiceCommand.Search -> navigateTo(c.query)
        VoiceCommand.GoBack -> goBack()
        VoiceCommand.OpenDownloads -> openDownloads(true)
        VoiceCommand.ShowTabs -> toggleTabSwitcher(true)
        VoiceCommand.TranslatePage -> translateCurrentPage()
        VoiceCommand.OpenCalculator -> com.norletia.pro.nextgen.NextGen.open(com.norletia.pro.nextgen.NextGen.Panel.CALCULATOR)
        VoiceCommand.Summarize -> return false
    }
    return true
}

private val menuRefs = java.util.WeakHashMap<BrowserViewModel, com.norletia.pro.ui.menu.MenuVmRef>()
private val menuCbs = java.util.WeakHashMap<BrowserViewModel, com.norletia.pro.ui.menu.MenuCallbacks>()
private val desktopFlows = java.util.WeakHashMap<BrowserViewModel, kotlinx.coroutines.flow.StateFlow<Boolean>>()

/** The menu's handle on this view model (one per view model, so the menu's keys stay stable). */
internal val BrowserViewModel.mvm: com.norletia.pro.ui.menu.MenuVmRef
    get() = synchronized(menuRefs) { menuRefs.getOrPut(this) { com.norletia.pro.ui.menu.MenuVmRef(this) } }

/** The menu's screen callbacks, set by the screen that shows the menu. */
val BrowserViewModel.menuCallbacks: com.norletia.pro.ui.menu.MenuCallbacks
    get() = synchronized(menuCbs) { menuCbs.getOrPut(this) { com.norletia.pro.ui.menu.MenuCallbacks() } }

/** Desktop mode of the browser state, as a flow of its own. */
val BrowserViewModel.desktopMode: kotlinx.coroutines.flow.StateFlow<Boolean>
    get() = synchronized(desktopFlows) {
        desktopFlows.getOrPut(this) {
            state.map { it.desktopMode }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, state.value.desktopMode)
        }
    }
