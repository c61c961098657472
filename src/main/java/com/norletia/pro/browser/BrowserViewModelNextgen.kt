package com.norletia.pro.browser

import android.app.Application
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.nextgen.NextGen
import kotlinx.coroutines.flow.update

// Members the NextGen panels call, done through the view model's own state.

/** The application, for callers that need a Context that outlives the screen. */
val BrowserViewModel.app: Application get() = getApplication()

/** Title of the page in the active tab. */
fun BrowserViewModel.activePageTitle(): String = state.value.tab.title

/** Shows or hides the overflow (main) menu. */
fun BrowserViewModel.toggleOverflowMenu(show: Boolean) {
    _state.update { it.copy(showMenu = show) }
}

/** Closes the NextGen panel and opens the ad-block / privacy controls sheet for the current site. */
fun BrowserViewModel.openWebsitePrivacy() {
    NextGen.close()
    _state.update { it.copy(showAdBlockSheet = true) }
}

/** Offers [link], long-pressed on [page], in the download prompt, with the page as referer. */
fun BrowserViewModel.downloadLink(link: String, page: String) {
    val name = DownloadPrompt.suggestName(link, null, null)
    DownloadPrompt.show(
        DownloadPrompt.Request(
            title = name, pageUrl = page, referer = page, userAgent = null,
            options = listOf(DownloadPrompt.Option(name, link, DownloadPrompt.kindFor(link, null))),
        ),
    )
}
