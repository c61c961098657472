package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel

/** Navigate to a quick-access /most-visited url. */
internal class QuickTileNavigate(private val vm: BrowserViewModel) : (String) -> Unit {
    /**
     * Forwards the tile's url unchanged to the view-model's navigation.
     */
    override fun invoke(url: String) = vm.navigateTo(url)
}
