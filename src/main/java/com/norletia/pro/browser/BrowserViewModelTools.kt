package com.norletia.pro.browser

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.norletia.pro.ai.AiRouter
import com.norletia.pro.ai.AskContext
import com.norletia.pro.ai.ChatTurn
import com.norletia.pro.ai.GrokClient
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.tools.ProToolsCore
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Members the Pro tools panel and the Lens sheet call, done through the page command channel,
// the tab list and AiRouter.

/** URL of the active tab's page. */
fun BrowserViewModel.activePageUrl(): String = state.value.tab.url

/** Reads the page's visible text aloud: the text comes back on the "tts" route (onPageTextForTts). */
fun BrowserViewModel.readPagePlain() {
    _webCmd.value = WebCommand.EvaluateJs("(document.body && document.body.innerText) || ''", returnResult = true)
}

/** Toggles the reader view (ProToolsCore.READER_JS) on the live page. */
fun BrowserViewModel.reflowPage() {
    _webCmd.value = WebCommand.EvaluateJs(ProToolsCore.READER_JS)
}

fun BrowserViewModel.openTab(url: String) = openUrlInNewTab(url)

/** Closes the Pro tools panel (NextGen's open panel). */
@Suppress("UnusedReceiverParameter")
fun BrowserViewModel.dismissProTools() = NextGen.close()

fun BrowserViewModel.closeLens() = _state.update { it.copy(lensChatOpen = false) }

/** Takes the image last long-pressed on the page (else the first of the image list) for Lens. */
fun BrowserViewModel.pickLensImage() {
    val s = state.value
    val img = s.imageMenu?.imageUrl ?: s.imageViewerUrls.firstOrNull()
    if (img.isNullOrBlank()) { toast("Long-press an image on the page to pick it"); return }
    _state.update { it.copy(lensImageUri = img, lensChatOpen = true) }
}

/** Opens a public reverse-image search for the picked web image in a new tab. */
fun BrowserViewModel.lensReverseSearch() {
    val img = state.value.lensImageUri
    if (!img.startsWith("http")) { toast("Pick a web image first"); return }
    openUrlInNewTab("https://lens.google.com/uploadbyurl?url=" + Uri.encode(img))
}

/** Asks about the picked image; the question and the answer (or the reason there is none) join the chat. */
fun BrowserViewModel.askLensAbout(question: String) {
    val s = state.value
    val history = s.lensMessages.map { ChatTurn(it.first, it.second) }
    _state.update { it.copy(lensMessages = it.lensMessages + (true to question)) }
    viewModelScope.launch {
        val ctx = AskContext(AskContext.Kind.IMAGE, url = s.lensImageUri,
            imageDataUri = s.lensImageUri.takeIf { it.startsWith("data:") })
        val reply = when (val r = AiRouter.ask(getApplication(), question, ctx, "en", history)) {
            is GrokClient.Result.Ok -> r.text
            is GrokClient.Result.Err -> r.message
        }
        _state.update { it.copy(lensMessages = it.lensMessages + (false to reply)) }
    }
}

/** Pro Tools' "Save page as PDF": the live page goes to the system print dialog (Save as PDF). */
fun BrowserViewModel.exportLivePageToPdf() = printTab(state.value.activeTabId)
