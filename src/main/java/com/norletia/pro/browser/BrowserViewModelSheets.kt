package com.norletia.pro.browser

import android.app.Application
import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.norletia.pro.data.model.Bookmark
import com.norletia.pro.miniapps.MiniApps
import com.norletia.pro.net.SecureDns
import com.norletia.pro.saved.SavedPage
import com.norletia.pro.saved.SavedPages
import com.norletia.pro.shield.Shield
import com.norletia.pro.translate.FullPageTranslate
import com.norletia.pro.translate.PageTranslator
import com.norletia.pro.tts.TtsReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.WeakHashMap

// Members the browser sheets (ui.sheets) call: recovery overlay, brightness, block area, add page,
// ad blocker, translate, read aloud, image menu, saved pages and the page source editor.


private fun BrowserViewModel.startChooser(send: Intent) {
    runCatching { app.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

// ── Recovery overlay ──

/** Proceed past a load error; a certificate error's site is allowed until the app closes. Then the tab reloads. */
fun BrowserViewModel.proceedAnyway() {
    val host = UrlUtils.hostOf(_state.value.tab.url)
    if (host.isNotBlank() && _state.value.tab.errorKind == "ssl") SecureDns.unsafeAllowed.add(host)
    retryTab()
}

/** Reload that starts from an empty page instead of the broken one. */
fun BrowserViewModel.reloadTabFresh() {
    val tab = _state.value.tab
    _state.update { s -> s.copy(tabs = s.tabs.map { if (it.id == tab.id) RetryTabLoadingUpdate(RetryTabCopier(it)) else it }) }
    if (tab.url.isNotBlank()) _webCmd.value = WebCommand.LoadUrl(tab.url, clearFirst = true)
}

/** The failed page opens again in a new tab. */
fun BrowserViewModel.openErrorTabInNewTab() {
    val url = _state.value.tab.url
    if (url.isNotBlank()) openUrlInNewTab(url)
}

// ── Brightness ──

/** App window brightness 0..1; a negative value follows the system brightness. */
fun BrowserViewModel.setWindowBrightness(value: Float) {
    _state.update { it.copy(windowBrightness = value) }
}

// ── Block area ──

private fun BrowserViewModel.saveBlockCss(map: Map<String, String>) {
    viewModelScope.launch(Dispatchers.IO) { runCatching { prefs.setBlockCssJson(JSONObject(map).toString()) } }
}

private fun blockSelectors(css: String): List<String> =
    css.split('}').mapNotNull { it.substringBefore("{display:none").trim().takeIf { s -> s.isNotEmpty() } }

/** Shows again the element hidden last on this site. */
fun BrowserViewModel.undoLastBlockArea() {
    val host = _state.value.currentHost.ifBlank { return }
    val selectors = blockSelectors(_state.value.blockCssByHost[host].orEmpty())
    if (selectors.isEmpty()) return
    val css = BlockAreaScripts.cssFor(selectors.dropLast(1))
    val map = if (css.isBlank()) _state.value.blockCssByHost - host else _state.value.blockCssByHost + (host to css)
    _state.update { it.copy(blockCssByHost = map, blockAreaCount = (it.blockAreaCount - 1).coerceAtLeast(0)) }
    saveBlockCss(map)
    _webCmd.value = WebCommand.EvaluateJs(BlockAreaScripts.RESET + "\n" + BlockAreaScripts.applyCss(css), tag = "page")
}

/** Shows every element hidden on this site again. */
fun BrowserViewModel.resetBlockAreaForSite() {
    val host = _state.value.currentHost.ifBlank { return }
    val map = _state.value.blockCssByHost - host
    _state.update { it.copy(blockCssByHost = map, blockAreaCount = 0) }
    saveBlockCss(map)
    _webCmd.value = WebCommand.EvaluateJs(BlockAreaScripts.RESET, tag = "page")
}

// ── Add page ──

/** Bookmarks the current page (once per URL). */
fun BrowserViewModel.addBookmark() {
    val tab = _state.value.tab
    if (tab.url.isBlank()) return
    if (_state.value.bookmarks.any { it.url == tab.url }) { toast("Already bookmarked"); return }
    val list = _state.value.bookmarks + Bookmark(id = UUID.randomUUID().toString(), title = tab.title.ifBlank { tab.url },
        url = tab.url, isIncognito = tab.isIncognito)
    _state.update { it.copy(bookmarks = list) }
    val json = JSONArray()
    list.forEach { b ->
        json.put(JSONObject().put("id", b.id).put("title", b.title).put("url", b.url).put("createdAt", b.createdAt)
            .put("isIncognito", b.isIncognito).put("safeSet", b.safeSet))
    }
    viewModelScope.launch(Dispatchers.IO) { runCatching { prefs.setBookmarksJson(json.toString()) } }
    toast("Bookmark added")
}

/** Adds the current page to the home screen's shortcuts. */
fun BrowserViewModel.addToNorletiaHomepage() {
    val tab = _state.value.tab
    if (tab.url.isBlank()) return
    _state.update { s ->
        if (s.homeShortcutsExtra.any { it.second == tab.url }) s
        else s.copy(homeShortcutsExtra = s.homeShortcutsExtra + (tab.title.ifBlank { UrlUtils.hostOf(tab.url) } to tab.url))
    }
    toast("Added to Norletia homepage")
}

/** Asks the launcher to pin an icon that opens the current page. */
fun BrowserViewModel.requestPinShortcut() {
    val tab = _state.value.tab
    val mini = MiniApps.add(app, tab.title, tab.url)
    if (mini == null || !MiniApps.pin(app, mini, 0xFF0B6BCB.toInt())) toast("Your launcher can't pin this page")
}

fun BrowserViewModel.setAsHomepage() {
    _state.update { it.copy(homepageUrl = it.tab.url) }
    toast("Set as homepage")
}

fun BrowserViewModel.setAsStartPage() {
    _state.update { it.copy(startPageUrl = it.tab.url) }
    toast("Set as start page")
}

// ── Ad blocker ──

private fun BrowserViewModel.saveAdAllowHosts(hosts: Set<String>) {
    viewModelScope.launch(Dispatchers.IO) { runCatching { prefs.setAdAllowHostsJson(JSONArray(hosts.toList()).toString()) } }
}

fun BrowserViewModel.setAdBlock(on: Boolean) {
    _state.update { it.copy(adBlock = on) }
    viewModelScope.launch(Dispatchers.IO) { runCatching { prefs.setAdBlock(on) } }
}

/** Allows ads on the current site, or blocks them again. */
fun BrowserViewModel.toggleAdsOnSite() {
    val host = _state.value.currentHost.lowercase().ifBlank { return }
    setHostAdPolicy(host, if (host in _state.value.adAllowHosts) "default" else "allow")
}

/** Allows ads on the current page (URL without query), or blocks them again. */
fun BrowserViewModel.toggleAdsOnPage() {
    val key = _state.value.tab.url.substringBefore('#').substringBefore('?').ifBlank { return }
    _state.update { it.copy(adAllowPages = if (key in it.adAllowPages) it.adAllowPages - key else it.adAllowPages + key) }
}

/** "allow" puts [host] on the ad whitelist; any other policy takes it off. */
fun BrowserViewModel.setHostAdPolicy(host: String, policy: String) {
    val h = host.lowercase()
    val hosts = if (policy == "allow") _state.value.adAllowHosts + h else _state.value.adAllowHosts - h
    _state.update { it.copy(adAllowHosts = hosts) }
    saveAdAllowHosts(hosts)
}

/** The sheet's Apply: the shown scope takes effect on the page (reload) and is confirmed. */
fun BrowserViewModel.applyAdScope(tabId: String, siteAllowed: Boolean, pageAllowed: Boolean) {
    saveAdAllowHosts(_state.value.adAllowHosts)
    if (tabId == _state.value.activeTabId) com.norletia.pro.ui.sheets.SaveAdBlockAction(this, _state.value, siteAllowed, pageAllowed)()
}

fun BrowserViewModel.openAdWhitelist(open: Boolean = true) {
    _state.update { it.copy(showAdWhitelist = open) }
}

fun BrowserViewModel.clearAdWhitelist() {
    _state.update { it.copy(adAllowHosts = emptySet(), adAllowPages = emptySet()) }
    saveAdAllowHosts(emptySet())
    toast("Whitelist cleared")
}

/** Downloads the filter lists now; returns the lists' description for the sheet. */
suspend fun BrowserViewModel.updateFilterLists(ctx: android.content.Context): String {
    val ok = withContext(Dispatchers.IO) { Shield.download(ctx) }
    toast(if (ok) "Filter lists updated" else "Could not update filter lists — check your connection")
    return Shield.listsInfo
}

fun BrowserViewModel.refreshAdFilters() {
    viewModelScope.launch { updateFilterLists(app) }
}

/** Drops the downloaded lists: the bundled lists are used again. */
fun BrowserViewModel.resetFilterLists() {
    viewModelScope.launch(Dispatchers.IO) {
        Shield.dir(app).listFiles()?.forEach { it.delete() }
        Shield.loadCached(app)
        withContext(Dispatchers.Main) { toast("Filter lists reset") }
    }
}

// ── Translate ──

fun BrowserViewModel.openTranslateSheet(open: Boolean) {
    _state.update { it.copy(showTranslateSheet = open) }
}

/** "From": automatic source language, or detect it from the page. */
fun BrowserViewModel.openSourceLanguagePicker() {
    _state.update { it.copy(translateDetect = !it.translateDetect) }
}

/** Turns auto-translate off (or on again) for the current site. */
fun BrowserViewModel.setBlockSite(block: Boolean) {
    val host = _state.value.currentHost.ifBlank { return }
    _state.update { it.copy(translateBlacklist = if (block) (it.translateBlacklist - host) + host else it.translateBlacklist - host) }
}

/** Auto-translate on the current site flips between on and off. */
fun BrowserViewModel.toggleTranslateSite() {
    val host = _state.value.currentHost.ifBlank { return }
    val blocked = host in _state.value.translateBlacklist
    setBlockSite(!blocked)
    toast(if (blocked) "Auto-translate on for $host" else "Auto-translate off for $host")
}

/** The current page is translated, or shown in its original language when it already is. */
fun BrowserViewModel.toggleTranslatePage() {
    if (_state.value.translatedTabId == _state.value.activeTabId) showOriginal() else translateCurrentPage()
}

/** Translates the page unless the user blocked auto-translate for it in the sheet. */
fun BrowserViewModel.startTranslate(blockPage: Boolean) {
    if (blockPage) toast("This page blocked from auto-translate") else translateCurrentPage()
}

/** Translates the active page's text in place into the chosen language. */
fun BrowserViewModel.translateCurrentPage() {
    val s = _state.value
    if (s.tab.url.isBlank() || PageTranslator.isGoogleTranslateWrapperUrl(s.tab.url)) { toast("Nothing to translate here"); return }
    val lang = s.translateLangCode.ifBlank { s.languageCode }.substringBefore('-')
    trArmedTab = s.activeTabId
    trProgress.remove(s.activeTabId)
    _state.update { it.copy(showTranslateSheet = false, trPhase = "start", preTranslateUrl = it.tab.url, showTranslateRetry = false, translateErrorMessage = "") }
    _webCmd.value = WebCommand.EvaluateJs(FullPageTranslate.startScript(lang), tag = "translate")
}

/** Puts the page's original text back. */
fun BrowserViewModel.showOriginal() {
    trArmedTab = null
    _state.update { it.copy(translatedTabId = "", trPhase = null) }
    _webCmd.value = WebCommand.EvaluateJs(FullPageTranslate.RESTORE_SCRIPT + "\n" + FullPageTranslate.REMOVE_OVERLAYS_SCRIPT, tag = "translate")
}

/** Reads the text inside the page's images (on-device OCR) and lays the translation over them. */
fun BrowserViewModel.runImageOcrTranslate() {
    if (_state.value.ocrBusy) return
    _state.update { it.copy(ocrBusy = true, showTranslateSheet = false) }
    _webCmd.value = WebCommand.EvaluateJs(FullPageTranslate.OVERLAY_FN + "\n" + FullPageTranslate.collectImagesScript(), tag = "ocr")
}

// ── Read aloud ──

private val readers = WeakHashMap<BrowserViewModel, TtsReader>()

private val BrowserViewModel.reader: TtsReader
    get() = synchronized(readers) {
        readers.getOrPut(this) {
            TtsReader(app) { speaking, paused, index, total, notice ->
                _state.update { it.copy(ttsSpeaking = speaking, ttsPaused = paused, ttsIndex = index, ttsTotal = total) }
                if (!notice.isNullOrBlank()) toast(notice)
            }.also { r ->
                r.rate = _state.value.ttsRate
                r.languageTag = _state.value.languageCode
                addCloseable {
                    r.shutdown()
                    synchronized(readers) { readers.remove(this) }
                }
            }
        }
    }

/** Reads the page aloud: its visible text is asked for, then read in sentence chunks. */
fun BrowserViewModel.readAloud() {
    _state.update { it.copy(pendingTtsText = "") }
    pageTextAskedAt = System.currentTimeMillis()
    _webCmd.value = WebCommand.EvaluateJs("(document.body && document.body.innerText) || ''", returnResult = true)
    viewModelScope.launch {
        val text = withTimeoutOrNull(BridgeGate.PAGE_TEXT_MS) { state.first { it.pendingTtsText.isNotBlank() }.pendingTtsText }
        if (text == null) toast("Couldn't read this page's text") else reader.start(text)
    }
}

/** The sheet's Play: the page text already fetched is read, else it is fetched first. */
fun BrowserViewModel.startReading() {
    val text = _state.value.pendingTtsText
    if (text.isBlank()) readAloud() else reader.start(text)
}

fun BrowserViewModel.pauseReading() = reader.pause()

fun BrowserViewModel.resumeReading() = reader.resume()

fun BrowserViewModel.ttsNext() = reader.next()

fun BrowserViewModel.ttsPrevious() = reader.previous()

fun BrowserViewModel.stopReading() {
    reader.stop()
    _state.update { it.copy(pendingTtsText = "", ttsSpeaking = false, ttsPaused = false, ttsStopEpoch = it.ttsStopEpoch + 1) }
}

/** The floating controls' close: reading stops and the controls go away. */
fun BrowserViewModel.closeTtsReader() {
    stopReading()
    setTtsEnabled(false)
}

/** Shows or hides the floating read-aloud controls. */
fun BrowserViewModel.setTtsEnabled(on: Boolean) {
    _state.update { it.copy(ttsEnabled = on) }
}

fun BrowserViewModel.setTtsRate(rate: Float) {
    _state.update { it.copy(ttsRate = rate) }
    reader.rate = rate
}

// ── Image menu ──

private fun BrowserViewModel.withImage(work: suspend (ImageMenuTarget, ImageActions.Fetched) -> String?) {
    val t = _state.value.imageMenu ?: return
    viewModelScope.launch {
        val msg = runCatching {
            val f = withContext(Dispatchers.IO) { ImageActions.fetch(t.imageUrl, t.pageUrl, null) }
            withContext(Dispatchers.IO) { work(t, f) }
        }.getOrElse { "Couldn't load the image" }
        if (msg != null) toast(msg)
    }
}

fun BrowserViewModel.imageOpenInNewTab() {
    val t = _state.value.imageMenu ?: return
    openUrlInNewTab(t.imageUrl)
}

fun BrowserViewModel.imageCopy() = withImage { _, f ->
    ImageActions.copyToClipboard(app, ImageActions.toCacheUri(app, f)); "Image copied"
}

fun BrowserViewModel.imageDownload() = withImage { t, f ->
    if (ImageActions.saveBytesToDownloads(app, f, ImageActions.fileNameFor(t.imageUrl)) != null) "Image saved to Downloads"
    else "Couldn't save the image"
}

fun BrowserViewModel.imageShare() = withImage { _, f ->
    startChooser(ImageActions.shareIntent(ImageActions.toCacheUri(app, f), f.mime)); null
}

// ── Saved pages ──

/** Opens a saved offline copy in a new tab. */
internal fun BrowserViewModel.openSavedPage(page: SavedPage) {
    openSavedPages(false)
    openUrlInNewTab(android.net.Uri.fromFile(SavedPages.file(app, page)).toString())
}

internal fun BrowserViewModel.shareSavedPage(page: SavedPage) {
    val send = SavedPages.shareIntent(app, page) ?: run { toast("Couldn't share this page"); return }
    startChooser(send)
}

fun BrowserViewModel.renameSavedPage(id: String, title: String) = SavedPages.rename(app, id, title)

fun BrowserViewModel.deleteSavedPage(id: String) = SavedPages.delete(app, id)

/** Prints the active page through the system print dialog, whose "Save as PDF" printer keeps it as PDF. */
fun BrowserViewModel.openPrintPdfHint() {
    _state.update {
        it.copy(infoDialogTitle = "Print to PDF",
            infoDialogBody = "In the print dialog, pick \"Save as PDF\" as the printer to keep the page as a PDF.")
    }
    printTab(_state.value.activeTabId)
}

// ── Page source editor ──

fun BrowserViewModel.closeSourceEditor() {
    _state.update { it.copy(sourceEditorOpen = false, sourceEditorNotice = "") }
}

/**
 * Loads the edited source into the tab: for the page's URL it replaces the document in place;
 * for a blob it opens the source as a new blob: URL.
 */
fun BrowserViewModel.applySourceEdit(text: String, replaceBlob: Boolean) {
    val q = JSONObject.quote(text)
    val js = if (replaceBlob)
        "(function(){var u=URL.createObjectURL(new Blob([$q],{type:'text/html'}));location.href=u;return u;})();"
    else "(function(){document.open();document.write($q);document.close();return 'ok';})();"
    _state.update { it.copy(sourceEditorOpen = false, sourceEditorNotice = "") }
    _webCmd.value = WebCommand.EvaluateJs(js, tag = "page")
}

/** Hands the source to another app (an external editor). */
fun BrowserViewModel.shareSource(text: String) {
    startChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
}

// ── Video actions ──

/** Offers the main video's downloads in the download prompt, [preferUrl]'s option first. */
fun BrowserViewModel.promptMainVideo(preferUrl: String? = null) {
    val mv = _state.value.mainVideo ?: run { toast("No video found on this page."); return }
    val options = com.norletia.pro.downloads.DownloadPrompt.optionsFrom(mv.downloadable)
        .sortedWith { a, b -> compareValues(b.url == preferUrl, a.url == preferUrl) }
    com.norletia.pro.downloads.DownloadPrompt.show(
        com.norletia.pro.downloads.DownloadPrompt.Request(
            title = mv.title.ifBlank { _state.value.tab.title }, pageUrl = mv.pageUrl, referer = mv.pageUrl,
            userAgent = null, options = options, blockedReason = mv.downloadBlockedReason,
        ),
    )
}

/** Plays the page's main (largest) video where it is, scrolled into view. */
fun BrowserViewModel.playMainVideoInPage() {
    _webCmd.value = WebCommand.EvaluateJs(
        "(function(){var v=Array.prototype.slice.call(document.querySelectorAll('video')).sort(function(a,b){" +
            "return b.clientWidth*b.clientHeight-a.clientWidth*a.clientHeight;})[0];if(!v)return 'none';" +
            "v.scrollIntoView({block:'center'});var p=v.play();if(p&&p.catch)p.catch(function(){});return 'ok';})();",
        tag = "page",
    )
}

/** Hands the video to the device's video player app. */
fun BrowserViewModel.playVideoExternally(ctx: android.content.Context, mv: com.norletia.pro.media.MainVideoInfo, title: String) {
    val src = mv.playable ?: mv.downloadable.firstOrNull() ?: run { toast("No video found on this page."); return }
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(android.net.Uri.parse(src.url), com.norletia.pro.media.MediaActions.mimeFor(src.url, src.format, src.mime))
        .putExtra(Intent.EXTRA_TITLE, title)
    if (ctx !is android.app.Activity) view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { ctx.startActivity(view) } catch (_: android.content.ActivityNotFoundException) { toast("No video player app found") }
}

/** Shares [text] (a link) through the system share sheet, titled [title]. */
fun BrowserViewModel.share(title: String, text: String) {
    startChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text))
}

/** Keeps the media link as a shortcut (Mini apps). */
fun BrowserViewModel.saveMediaShortcut(url: String, title: String) {
    toast(if (MiniApps.add(app, title, url) != null) "Saved to Mini apps" else "This link can't be saved")
}

/** The page's video goes on the saved list, or off it when already there. */
fun BrowserViewModel.toggleSave(pageUrl: String, title: String, url: String) {
    val key = pageUrl.ifBlank { url }
    _state.update { it.copy(savedShorts = if (key in it.savedShorts) it.savedShorts - key else it.savedShorts + key) }
}
