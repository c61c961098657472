package com.norletia.pro.browser

import androidx.lifecycle.viewModelScope
import com.norletia.pro.account.NorletiaFirebase
import com.norletia.pro.data.prefs.AppPreferences
import com.norletia.pro.home.NewsFeedSession
import com.norletia.pro.home.NewsPrefs
import com.norletia.pro.home.RecentHighlights
import com.norletia.pro.license.Fs
import com.norletia.pro.privacy.SafeGuard
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.ThemeBackdropRepo
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Home / news members of the view model, kept per view model like suggestJobs.
private val newsSessions = WeakHashMap<BrowserViewModel, NewsFeedSession>()

/** The live news session; a new one starts whenever the news preferences change. */
internal val BrowserViewModel.newsSession: NewsFeedSession? get() = newsSessions[this]

internal fun BrowserViewModel.currentNewsPrefs(): NewsPrefs = _state.value.let { s ->
    NewsPrefs(
        langs = s.newsLangs.ifEmpty { setOf(s.newsLang) },
        countries = s.newsRegions.ifEmpty { setOf(s.newsRegion) },
        world = s.newsWorld,
        categories = s.newsTypes.ifEmpty { setOf("top") },
        sources = s.newsSources,
    )
}

/** Voice input: partial words go into the omnibox as they are heard. */
fun BrowserViewModel.onSpeechPartial(text: String) = updateAddress(text)

/** Voice input finished: the heard text is loaded or searched. */
fun BrowserViewModel.onSpeechFinal(text: String) {
    updateAddress(text)
    if (text.isNotBlank()) submitAddressOrSearch(text)
}

fun BrowserViewModel.openNewsPrefs(open: Boolean) { _state.update { it.copy(newsPrefsOpen = open) } }

/** Saves the chosen news preferences, closes the dialog and restarts the endless feed with them. */
fun BrowserViewModel.applyNewsPrefs(langs: Set<String>, regions: Set<String>, world: Boolean, cats: Set<String>, sources: Set<String>) {
    _state.update {
        it.copy(newsLangs = langs, newsRegions = regions, newsWorld = world, newsTypes = cats, newsSources = sources,
            newsPrefsOpen = false, endlessNews = emptyList(), endlessNewsPage = 0, newsExhausted = false, newsError = "", endlessNewsLoading = false)
    }
    val prefs = currentNewsPrefs()
    newsSessions[this] = NewsFeedSession(prefs)
    viewModelScope.launch(Dispatchers.IO) {
        runCatching { AppPreferences(getApplication()).putString(AppPreferences.K.NEWS_PREFS, prefs.toJson()) }
    }
    loadMoreNews()
}

/** Fetches the next batch of the endless news feed and appends what is new. */
fun BrowserViewModel.loadMoreNews() {
    val s0 = _state.value
    if (s0.endlessNewsLoading || s0.newsExhausted) return
    _state.update { it.copy(endlessNewsLoading = true) }
    viewModelScope.launch {
        val session = newsSessions[this@loadMoreNews] ?: run {
            val stored = withContext(Dispatchers.IO) {
                runCatching { AppPreferences(getApplication()).getString(AppPreferences.K.NEWS_PREFS) }.getOrNull()
            }
            val prefs = NewsPrefs.fromJson(stored)
            if (prefs != null) _state.update {
                it.copy(newsLangs = prefs.langs, newsRegions = prefs.countries, newsWorld = prefs.world,
                    newsTypes = prefs.categories, newsSources = prefs.sources)
            }
            NewsFeedSession(prefs ?: currentNewsPrefs()).also { newsSessions[this@loadMoreNews] = it }
        }
        val fetched = withContext(Dispatchers.IO) { runCatching { session.nextBatch(200) }.getOrDefault(emptyList()) }
        // A newer session (preferences changed) discards this batch.
        if (session !== newsSessions[this@loadMoreNews]) return@launch
        _state.update { s ->
            val fresh = RecentHighlights.dedupe(fetched, s.highlights + s.endlessNews)
                .filter { !s.safeMode || !SafeGuard.isAdultHost(SafeGuard.host(it.url)) }
            s.copy(
                endlessNews = (s.endlessNews + fresh).take(400),
                endlessNewsLoading = false,
                endlessNewsPage = s.endlessNewsPage + 1,
                newsExhausted = session.exhausted || s.endlessNews.size + fresh.size >= 400,
                newsError = if (fetched.isEmpty() && s.endlessNews.isEmpty()) "Information unavailable — news feeds could not be reached." else "",
                newsAt = if (s.endlessNews.isEmpty() && fresh.isNotEmpty()) System.currentTimeMillis() else s.newsAt,
            )
        }
    }
}

/** Home opened: shows the next cached or fetched backdrop photo of the active theme. */
fun BrowserViewModel.refreshBackdropOnHomeOpen() {
    val ctx = getApplication<android.app.Application>()
    viewModelScope.launch {
        val themeId = _state.value.trendingThemeId.ifBlank { ActiveTrendingTheme.palette.id }
        val next = withContext(Dispatchers.IO) {
            runCatching { ThemeBackdropRepo(AppPreferences(ctx), java.io.File(ctx.cacheDir, "backdrops")).next(themeId) }.getOrNull()
        }
        if (next != null) _state.update { it.copy(homeBackdrop = next) }
    }
}

/** The home theme changed to [themeId]: its backdrop photos are fetched and the next one is shown. */
internal suspend fun BrowserViewModel.refreshBackdrop(themeId: String) {
    val next = withContext(Dispatchers.IO) {
        prefetchBackdrop(this@refreshBackdrop, themeId)
        nextBackdrop(this@refreshBackdrop, themeId)
    }
    if (next != null) _state.update { it.copy(homeBackdrop = next) }
}

/** The bottom bar's reload on the home page: fresh highlights merged above the shown ones. */
fun BrowserViewModel.refreshHighlightsNow() {
    viewModelScope.launch { refreshHighlightsNow(this@refreshHighlightsNow, smooth = true) }
}

/** Uploads the bookmarks to the signed-in account's cloud copy (sync/<uid>) and reports the outcome. */
fun BrowserViewModel.cloudSync(cb: (String) -> Unit) {
    val ctx = getApplication<android.app.Application>()
    viewModelScope.launch {
        val user = runCatching { NorletiaFirebase.user(ctx) }.getOrNull()
        if (user == null || user.isAnonymous) { cb("Sign in to sync"); return@launch }
        val marks = org.json.JSONArray()
        _state.value.bookmarks.forEach { marks.put(JSONObject().put("title", it.title).put("url", it.url)) }
        val body = JSONObject().put("fields", JSONObject().put("bookmarks", Fs.s(marks.toString()))).toString()
        val r = Fs.call(ctx, "PATCH", "${Fs.base}/sync/${user.uid}", body)
        cb(if (r.ok) "Synced ${_state.value.bookmarks.size} bookmarks" else "Sync failed — try again.")
    }
}

/** Long-press on the Trending News heading: starts the news over in the chosen languages. */
fun BrowserViewModel.refreshNewsByLanguage() {
    newsSessions[this] = NewsFeedSession(currentNewsPrefs())
    _state.update { it.copy(endlessNews = emptyList(), endlessNewsPage = 0, newsExhausted = false, newsError = "", endlessNewsLoading = false) }
    loadMoreNews()
}

/** A news card: opens its article, or searches its headline when it has no link. */
fun BrowserViewModel.openNewsArticleOrSearch(item: com.norletia.pro.home.HighlightItem) {
    if (item.url.isNotBlank()) navigateTo(item.url) else submitAddressOrSearch(item.title)
}

/** Long-press on a news card: opens the news site in the feed's first language in a new tab. */
fun BrowserViewModel.openNewsFeed() {
    val lang = currentNewsPrefs().langs.firstOrNull() ?: "en"
    openUrlInNewTab("https://news.google.com/?hl=$lang")
}

/** Saves [p] as the news preferences and restarts the feed with them. */
fun BrowserViewModel.updateNewsPrefs(p: NewsPrefs) = applyNewsPrefs(p.langs, p.countries, p.world, p.categories, p.sources)

/** Shows highlights page [page] of the home rail (one highlight a page); never below the first. */
fun BrowserViewModel.setHighlightPage(page: Int) { _state.update { it.copy(highlightPage = page.coerceAtLeast(0)) } }

/** The next highlight, round to the first after the last. */
fun BrowserViewModel.nextHighlightPage() {
    _state.update { s -> s.copy(highlightPage = if (s.highlightPage + 1 < s.highlights.size) s.highlightPage + 1 else 0) }
}

/** A Tor hint of the home search row: opens [url] in a new Tor tab. */
fun BrowserViewModel.openTorWindow(url: String) {
    newTorTab()
    navigateTo(url)
}
