package com.norletia.pro.browser

import androidx.lifecycle.viewModelScope
import com.norletia.pro.data.model.Bookmark
import com.norletia.pro.data.model.HistoryEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// Members the settings, bookmarks, history and translator screens call on the one BrowserViewModel.
// Bookmarks and history are kept in the state and written to the DataStore in the JSON form that
// BrowserViewModel.parseBookmarks / parseHistory read back.

/* ───────────────────────── bookmarks ───────────────────────── */

/** One writer at a time, each writing the state as it is when it runs, so the last write is the latest list. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private val libraryWrites = Dispatchers.IO.limitedParallelism(1)

private fun BrowserViewModel.saveBookmarks() {
    viewModelScope.launch(libraryWrites) {
        val a = JSONArray()
        _state.value.bookmarks.forEach {
            a.put(JSONObject().put("id", it.id).put("title", it.title).put("url", it.url)
                .put("createdAt", it.createdAt).put("isIncognito", it.isIncognito).put("safeSet", it.safeSet))
        }
        prefs.setBookmarksJson(a.toString())
    }
}

/** Adds a bookmark of the same session kind; an address already bookmarked there is not added twice. */
fun BrowserViewModel.addBookmarkManual(title: String, url: String, incognito: Boolean) {
    val u = url.trim()
    if (u.isBlank() || u == "https://") { toast("Nothing to bookmark"); return }
    val s = _state.value
    if (s.bookmarks.any { it.url == u && it.isIncognito == incognito }) { toast("Already bookmarked"); return }
    val b = Bookmark(UUID.randomUUID().toString(), title.trim().ifBlank { u }, u,
        isIncognito = incognito, safeSet = incognito && s.safeMode)
    _state.update { it.copy(bookmarks = it.bookmarks + b) }
    saveBookmarks()
    toast("Bookmark added")
}

/** Bookmarks the page of the active tab. */
fun BrowserViewModel.bookmarkActiveTab() {
    val t = _state.value.tab
    addBookmarkManual(t.title, t.url, t.isIncognito)
}

fun BrowserViewModel.addBookmarkHistory(e: HistoryEntry) = addBookmarkManual(e.title, e.url, false)

/** Opens [b] in the active tab; Back returns to the bookmarks screen. */
fun BrowserViewModel.openBookmark(b: Bookmark) = openFromScreen(b.url, "bookmarks")

fun BrowserViewModel.deleteBookmark(id: String) {
    _state.update { s -> s.copy(bookmarks = s.bookmarks.filterNot { it.id == id }) }
    saveBookmarks()
}

fun BrowserViewModel.sortBookmarksByName() {
    _state.update { s -> s.copy(bookmarks = s.bookmarks.sortedBy { it.title.lowercase() }) }
    saveBookmarks()
}

/** Newest first. */
fun BrowserViewModel.sortBookmarksByDate() {
    _state.update { s -> s.copy(bookmarks = s.bookmarks.sortedByDescending { it.createdAt }) }
    saveBookmarks()
}

/** Remembers a new bookmark folder name (the folder list is kept as a JSON array of names). */
fun BrowserViewModel.addFolder(name: String) {
    val n = name.trim()
    if (n.isBlank()) { toast("Enter a folder name"); return }
    viewModelScope.launch(Dispatchers.IO) {
        val folders = parseStringSet(prefs.getString("bookmark_folders_json", "[]"))
        prefs.putString("bookmark_folders_json", JSONArray((folders + n).toList()).toString())
    }
    toast("Folder “$n” created")
}

/** Pins [b] to the Home shortcuts. */
fun BrowserViewModel.addToHomeIndex(b: Bookmark) {
    if (_state.value.homeShortcutsExtra.any { it.second == b.url }) { toast("Already on Home"); return }
    _state.update { it.copy(homeShortcutsExtra = it.homeShortcutsExtra + (b.title to b.url)) }
    toast("Added to Home")
}

/** Opens a typed address in a tab of the given kind: the active tab when it is of that kind. */
fun BrowserViewModel.openDirect(title: String, url: String, incognito: Boolean) {
    if (url.isBlank() || url.trim() == "https://") return
    if (_state.value.tab.isIncognito == incognito) navigateTo(url.trim()) else newTab(url.trim(), incognito)
}

/* ───────────────────────── history ───────────────────────── */

private fun BrowserViewModel.saveHistory() {
    viewModelScope.launch(libraryWrites) {
        val a = JSONArray()
        _state.value.history.forEach { a.put(JSONObject().put("title", it.title).put("url", it.url).put("visitedAt", it.visitedAt)) }
        prefs.setHistoryJson(a.toString())
    }
}

/** A page finished loading in [tabId]: the visit goes on top of History (a reload of the top page only refreshes it); private and Tor tabs leave none. */
fun BrowserViewModel.recordVisit(tabId: String, url: String, title: String) {
    val s = _state.value
    val tab = s.tabs.firstOrNull { it.id == tabId } ?: return
    if (!s.saveHistory || tab.isIncognito || tab.isTor || !url.startsWith("http")) return
    _state.update { st -> st.copy(history = listOf(HistoryEntry(title.ifBlank { url }, url)) + st.history.dropWhile { it.url == url }) }
    saveHistory()
}

/** Opens a history entry in the active tab (Back returns to History) or in a new tab. */
fun BrowserViewModel.openHistory(e: HistoryEntry, newTab: Boolean = false) {
    if (newTab) newTab(e.url, _state.value.tab.isIncognito) else openFromScreen(e.url, "history")
}

fun BrowserViewModel.deleteHistory(e: HistoryEntry) {
    _state.update { s -> s.copy(history = s.history.filterNot { it.url == e.url && it.visitedAt == e.visitedAt }) }
    saveHistory()
}

fun BrowserViewModel.clearHistory() {
    _state.update { it.copy(history = emptyList()) }
    saveHistory()
    toast("History cleared")
}

/** How long history is kept, in days (0 = forever), in the order the History menu steps through. */
private val HISTORY_RETENTION: List<Pair<String, Int>> = listOf("Forever" to 0, "3 months" to 90, "1 month" to 30, "1 week" to 7)

/**
 * Steps the history retention on from [current] and applies it: entries older than the new limit
 * are removed and the choice is remembered. Returns the new retention label.
 */
fun BrowserViewModel.setHistoryRetention(current: String): String {
    val i = HISTORY_RETENTION.indexOfFirst { it.first == current }
    val (label, days) = HISTORY_RETENTION[(i + 1) % HISTORY_RETENTION.size]
    if (days > 0) {
        val cutoff = System.currentTimeMillis() - days * 86_400_000L
        _state.update { s -> s.copy(history = s.history.filter { it.visitedAt >= cutoff }) }
        saveHistory()
    }
    viewModelScope.launch(Dispatchers.IO) { prefs.putString("history_retention", label) }
    return label
}

/* ───────────────────────── translator settings ───────────────────────── */

/** The language pages are translated into; remembered across launches. */
fun BrowserViewModel.setTranslateLang(code: String) {
    _state.update { it.copy(translateLangCode = code) }
    viewModelScope.launch(Dispatchers.IO) { prefs.setTranslateLang(code) }
}

fun BrowserViewModel.setTranslateDetect(on: Boolean) = _state.update { it.copy(translateDetect = on) }

/** Where the translate button sits: "Address bar", "Floating" or "Menu only". */
fun BrowserViewModel.setTranslateBtnLocation(location: String) = _state.update { it.copy(translateBtnLocation = location) }

/** The button location as the settings row shows it; the first-run value "toolbar" is the address bar. */
fun BrowserViewModel.buttonLocationName(s: BrowserUiState): String =
    if (s.translateBtnLocation == "toolbar") "Address bar" else s.translateBtnLocation

private val TRANSLATE_BTN_COLORS = listOf(0x00000000L, 0xFF1A73E8L, 0xFF34A853L, 0xFFEA4335L, 0xFFFBBC05L, 0xFF6A1B9AL)

/** Steps the translate button's colour through the palette (the first is the theme's own). */
fun BrowserViewModel.cycleTranslateBtnColor() = _state.update {
    val i = TRANSLATE_BTN_COLORS.indexOf(it.translateBtnColor)
    it.copy(translateBtnColor = TRANSLATE_BTN_COLORS[(i + 1) % TRANSLATE_BTN_COLORS.size])
}

/** Never offers to translate pages of [host] again. */
fun BrowserViewModel.addTranslateBlacklist(host: String) {
    if (host in _state.value.translateBlacklist) { toast("$host is already blacklisted"); return }
    _state.update { it.copy(translateBlacklist = it.translateBlacklist + host) }
    toast("Won't translate $host")
}

/* ───────────────────────── settings hub ───────────────────────── */

/** Makes [themeId] the app's theme now and after a restart (the trending topic is kept). */
fun BrowserViewModel.selectPremiumTheme(themeId: String) {
    com.norletia.pro.ui.theme.ActiveTrendingTheme.apply(themeId)
    _state.update { it.copy(trendingThemeId = themeId) }
    val s = _state.value
    viewModelScope.launch(Dispatchers.IO) { prefs.setTrending(s.trendingTopic, s.trendingSummary, themeId) }
}

/** Desktop site mode for the pages: the active WebView switches its user agent at once. */
fun BrowserViewModel.setDesktopMode(on: Boolean) {
    _state.update { it.copy(desktopMode = on) }
    _webCmd.value = WebCommand.SetDesktopMode(on)
    viewModelScope.launch(Dispatchers.IO) { prefs.setDesktopMode(on) }
}

/** Forgets the remembered search subjects that follow-up questions build on. */
fun BrowserViewModel.clearSearchMemory() {
    com.norletia.pro.nextgen.NextGen.saveMemory(emptyList())
    toast("Search memory cleared")
}

/** Forgets what the Shorts feed learned: the interest weights, their summary and the saved copy. */
fun BrowserViewModel.resetPersonalization() {
    interestModel.reset()
    _state.update { it.copy(interestSummary = emptyList()) }
    viewModelScope.launch(Dispatchers.IO) {
        prefs.putString(com.norletia.pro.data.prefs.AppPreferences.K.INTERESTS, interestModel.toJson())
    }
    toast("Personalization reset")
}

/* ───────────────────────── downloads screen ───────────────────────── */

/** Empties this session's list of downloads started from pages (the Downloads screen's "Clear list"). */
fun BrowserViewModel.clearDownloads() = _state.update { it.copy(downloads = emptyList()) }
