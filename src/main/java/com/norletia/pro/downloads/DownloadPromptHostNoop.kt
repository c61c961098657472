package com.norletia.pro.downloads

/** The default `onStarted` for the host: does nothing. */
internal object DownloadPromptHostNoop : (String, String) -> Unit {
    /**
     * Both the name and the URL are ignored.
     */
    override fun invoke(name: String, url: String) = Unit
}
