/*
 * Dispatches a menu item key. It always closes the menu first, then navigates to a screen of the
 * same name, opens a sheet or picker on the view model, starts a tab or task, or sets the shops
 * flag.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.shop.ShopsUi
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.browser.toggleEnginePicker
import com.norletia.pro.browser.openHome
import com.norletia.pro.browser.toggleTranslatePicker
import com.norletia.pro.browser.openSafeModePanel
import com.norletia.pro.browser.openAddPageSheet
import com.norletia.pro.browser.openAdBlockSheet
import com.norletia.pro.browser.runImageOcrTranslate
import com.norletia.pro.browser.addBookmark

internal class BottomChromeMenuAction(
    vm: BrowserViewModel,
    nav: NavHostController,
) : (String) -> Unit {
    private val vm = vm
    private val nav = nav

    override fun invoke(it: String) {
        vm.toggleMenu(false)
        // Keys not listed fall through and do nothing, but the menu has already been closed.
        when (it) {
            "extensions" -> nav.go("extensions")
            "translator" -> nav.go("translator")
            "incognito" -> vm.newTab(true)
            "engine" -> vm.toggleEnginePicker(true)
            "adblock" -> vm.openAdBlockSheet(true)
            "addpage" -> vm.openAddPageSheet(true)
            "new" -> vm.newTab()
            "ocr" -> vm.runImageOcrTranslate()
            "tts" -> nav.go("tts")
            "home" -> {
                // These are the same two steps as BottomChromeGoBrowser: switch the route, then
                // show home.
                nav.goBrowser()
                vm.openHome()
            }
            "safe" -> vm.openSafeModePanel()
            "shop" -> ShopsUi.open = true
            "history" -> nav.go("history")
            "translate" -> vm.toggleTranslatePicker(true)
            "downloads" -> nav.go("downloads")
            "settings" -> nav.go("settings")
            "bookmark" -> vm.addBookmark()
            "bookmarks" -> nav.go("bookmarks")
        }
    }
}
