package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserViewModel

/** Opens a shop offer's page in the browser route. */
internal class ShopNavigateAction(
    private val nav: NavHostController,
    private val vm: BrowserViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        nav.goBrowser()
        vm.navigateTo(url)
    }
}
