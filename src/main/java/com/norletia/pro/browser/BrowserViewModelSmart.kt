package com.norletia.pro.browser

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.norletia.pro.privacy.SafeGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// BrowserViewModel members the privacy, smart, tempmail, extensions and tor files call.

/** Turns Safe mode on or off: stored, shown, and applied to the adult filter and YouTube. */
fun BrowserViewModel.setSafeModeEnabled(on: Boolean) {
    _state.update { it.copy(safeMode = on) }
    SafeGuard.on = on
    viewModelScope.launch {
        prefs.setSafeMode(on)
        if (on) withContext(Dispatchers.IO) { SafeGuard.load(getApplication<Application>()) }
        SafeGuard.applyYouTubeRestrict(on)
    }
}

/** Closes every incognito tab. */
fun BrowserViewModel.closeAllIncognito() {
    closeTabs(_state.value.tabs.filter { it.isIncognito }.map { it.id })
}

/** Closes every Tor (onion) tab. */
fun BrowserViewModel.closeAllOnion() {
    closeTabs(_state.value.tabs.filter { it.isTor }.map { it.id })
}

/** The Safe-mode PIN of the old scheme as (hash, salt), or null when none is stored. */
suspend fun BrowserViewModel.legacySafePin(): Pair<String, String>? =
    prefs.getSafePinCredentials().takeIf { it.first.isNotBlank() && it.second.isNotBlank() }

/** Turns a quick script on or off and stores the list. */
fun BrowserViewModel.toggleExtension(id: String) {
    _state.update { s -> s.copy(extensions = s.extensions.map { if (it.id == id) it.copy(enabled = !it.enabled) else it }) }
    val json = JSONArray(_state.value.extensions.map {
        JSONObject().put("id", it.id).put("name", it.name).put("description", it.description).put("enabled", it.enabled).put("js", it.js)
    }).toString()
    viewModelScope.launch { prefs.setExtensionsJson(json) }
}
