package com.norletia.pro.browser

import android.Manifest
import android.webkit.PermissionRequest
import androidx.lifecycle.viewModelScope
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.media.DetectedMedia
import com.norletia.pro.media.MainVideoParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The tab WebView engine of this view model, made on first use. It then runs the view model's
 * page commands ([BrowserViewModel._webCmd]) on the active tab, one at a time.
 * MainActivity attaches it with `webViews.attachActivity(this)` and `webViews.activityBridge = this`.
 */
val BrowserViewModel.webViews: TabWebViewManager
    get() = synchronized(this) {
        (webViewsRef as? TabWebViewManager) ?: TabWebViewManager(getApplication(), this).also { engine ->
            webViewsRef = engine
            viewModelScope.launch {
                _webCmd.collect { cmd ->
                    if (cmd != null) {
                        engine.dispatch(state.value.activeTabId, cmd)
                        _webCmd.value = null
                    }
                }
            }
        }
    }

/** A page asks for camera/microphone (or protected media): the prompt sheet asks the user. */
fun BrowserViewModel.onSitePermissionRequest(tabId: String, request: PermissionRequest) {
    val labels = request.resources.map {
        when (it) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "Camera"
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "Microphone"
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> "Protected media"
            PermissionRequest.RESOURCE_MIDI_SYSEX -> "MIDI devices"
            else -> it
        }
    }
    pendingPermission?.let { runCatching { it.deny() } }
    pendingPermission = request
    _state.update {
        it.copy(sitePermissionPrompt = SitePermissionPrompt(tabId, request.origin?.host.orEmpty(), request.resources.toList(), labels))
    }
}

/** The page withdrew its request: the prompt closes without an answer. */
fun BrowserViewModel.onSitePermissionCanceled(request: PermissionRequest?) {
    if (request == null || request === pendingPermission) {
        pendingPermission = null
        _state.update { it.copy(sitePermissionPrompt = null) }
    }
}

/** The prompt's answer: allowed resources also need Android's runtime permission first. */
fun BrowserViewModel.answerSitePermission(allow: Boolean) {
    val req = pendingPermission ?: return
    val prompt = _state.value.sitePermissionPrompt ?: return
    pendingPermission = null
    _state.update { it.copy(sitePermissionPrompt = null) }
    if (!allow) { runCatching { req.deny() }; return }
    val perms = prompt.resources.mapNotNull {
        when (it) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
            else -> null
        }
    }.toTypedArray()
    val grant = SitePermissionGrant(req, prompt)
    val bridge = webViews.activityBridge
    if (perms.isEmpty()) grant()
    else if (bridge == null) runCatching { req.deny() }
    else bridge.requestRuntimePermissions(perms, SitePermissionAnswer(grant, req, this))
}

/** Media the page fetched (video/audio streams) for the active tab's media sheet. */
fun BrowserViewModel.onNetworkMedia(tabId: String, list: List<DetectedMedia>) {
    if (tabId == _state.value.activeTabId) _state.update { it.copy(detectedMedia = list) }
}

/** The main-video probe's JSON becomes the active tab's main-video facts. */
fun BrowserViewModel.onMainVideoProbe(tabId: String, json: String) {
    if (tabId != _state.value.activeTabId) return
    val info = MainVideoParser.parse(json, _state.value.detectedMedia) ?: return
    _state.update { it.copy(mainVideo = info) }
}

/** Long-press on a link opens the link menu (link, page). */
fun BrowserViewModel.onLinkLongPress(href: String, pageUrl: String) {
    DownloadPrompt.linkMenu = href to pageUrl
}

/** The page's print request: printed now, or once the page has loaded. */
fun BrowserViewModel.printTab(tabId: String) {
    if (!webViews.print(tabId)) _state.update { it.copy(pendingPrint = true) }
}

/** The active tab's page finished loading: a print asked for before it loaded is carried out now. */
fun BrowserViewModel.printPending(tabId: String) {
    if (_state.value.pendingPrint && tabId == _state.value.activeTabId && webViews.print(tabId)) _state.update { it.copy(pendingPrint = false) }
}

/** A batch of page text to translate (from the page's translate script). */
fun BrowserViewModel.onTranslateBatch(tabId: String, json: String) {
    viewModelScope.launch(Dispatchers.IO) { TranslateBatchJob(json, this@onTranslateBatch, tabId)() }
}

/** The page's images to read (OCR) and caption in the chosen language. */
fun BrowserViewModel.onOcrImages(tabId: String, json: String) {
    val ua = runCatching { android.webkit.WebSettings.getDefaultUserAgent(getApplication()) }.getOrDefault("")
    val code = _state.value.let { s -> s.translateLangCode.ifBlank { s.languageCode }.substringBefore('-') }
    viewModelScope.launch(Dispatchers.IO) { OnOcrImagesTask(json, tabUrl(tabId), ua, this@onOcrImages, code, tabId).run() }
}
