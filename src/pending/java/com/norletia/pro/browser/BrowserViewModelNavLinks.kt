package com.norletia.pro.browser

import androidx.lifecycle.viewModelScope
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.voice.VoiceCommand
import com.norletia.pro.voice.VoiceCommands
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Members the navigation host and the main menu call that go through other areas' parts
// (the tab engine's webViews, the home feed refresh, the sheets' page translate and full screen).

/** The active page's visible text, handed to [cb] (empty when no page is open). */
fun BrowserViewModel.activePageText(cb: (String) -> Unit) {
    val id = _state.value.activeTabId
    if (_state.value.showHome || !webViews.evalIn(id, "(document.body && document.body.innerText) || ''") { raw ->
            cb(TabWebViewManager.decodeJsString(raw))
        }) cb("")
}

/** Frees the WebViews of every tab but the active one; their pages reload when opened again. */
fun BrowserViewModel.sleepInactiveTabs() {
    val active = _state.value.activeTabId
    webViews.liveTabIds().filter { it != active }.forEach { id ->
        webViews.snapshot(id)
        webViews.destroy(id)
    }
}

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
        VoiceCommand.OpenCalculator -> NextGen.open(NextGen.Panel.CALCULATOR)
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
