package com.norletia.pro.voice

/** A parsed voice intent the browser can act on. */
sealed class VoiceCommand {
    /** Open a site (by website name or explicit domain). */
    data class OpenSite(val site: String, val url: String) : VoiceCommand()
    /** Web-search a query. */
    data class Search(val query: String) : VoiceCommand()
    /** Navigate back. */
    object GoBack : VoiceCommand()
    /** Open the downloads page. */
    object OpenDownloads : VoiceCommand()
    /** Show the open-tabs list. */
    object ShowTabs : VoiceCommand()
    /** Summarize the current page. */
    object Summarize : VoiceCommand()
    /** Translate the current page. */
    object TranslatePage : VoiceCommand()
    /** Open the calculator. */
    object OpenCalculator : VoiceCommand()
}
