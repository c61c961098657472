package com.norletia.pro.premium

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.browser.BrowserViewModel

/**
 * State lives in Compose snapshot state, so UI that reads it recomposes when it changes.
 */
object Premium {
    var open by mutableStateOf(false)
    var panel by mutableStateOf<String?>(null)

    /**
     * key identifies the feature; emoji, title and line are display text.
     */
    data class F(val key: String, val emoji: String, val title: String, val line: String)
    /**
     * The list order is the order it is declared.
     */
    val FEATURES = listOf(
        F("voice", "🎙", "Voice browse", "Speak a search or a site name — it opens in the browser."),
        F("vault", "🔐", "Password vault", "Logins encrypted with AES-256-GCM (Android Keystore key), unlock with phone lock."),
        F("split", "🪟", "Split screen", "Two live web pages on one screen, each with its own address bar."),
        F("time", "🕰", "Session time machine", "Snapshot all open tabs; restore any earlier snapshot later."),
        F("reader", "📖", "Reader", "Clean text of the current page."),
        F("bio", "🫆", "Locked private tab", "Fingerprint / face / phone PIN before a private tab opens."),
        F("data", "📊", "Data dashboard", "App mobile+Wi-Fi data used and your most visited sites."),
        F("translate", "🌐", "Screen translate", "Translate the whole current page (overlay) or a selection."),
        F("dl", "⬇", "Download manager+", "Queue links, start now or schedule for a time; pause/resume in Downloads."),
        F("focus", "🧘", "Focus / Zen mode", "Pomodoro timer that blocks chosen sites while it runs."),
    )

    /**
     * Returns an empty string when no tab matches the active id.
     */
    fun curUrl(vm: BrowserViewModel): String { val s = vm.state.value; return s.tabs.firstOrNull { it.id == s.activeTabId }?.url ?: "" }
}
