package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.shop.ShopsUi

internal class BottomChromeMenuAction(
    vm: BrowserViewModel,
    nav: NavHostController,
) : (String) -> Unit {
    private val vm = vm
    private val nav = nav

    override fun invoke(it: String) {
        // The menu closes for every key, so an unknown key only closes it.
        vm.toggleMenu(false)
        // 'incognito' passes true to newTab; 'new' uses its default argument.
        when (it) {
            "extensions" -> go(nav, "extensions")
            "translator" -> go(nav, "translator")
            "incognito" -> vm.newTab(true)
            "engine" -> vm.toggleEnginePicker(true)
            "adblock" -> vm.openAdBlockSheet(true)
            "addpage" -> vm.openAddPageSheet(true)
            "new" -> vm.newTab()
            "ocr" -> vm.runImageOcrTranslate()
            "tts" -> go(nav, "tts")
            "home" -> {
                // Same order as BottomChromeGoBrowser: route change before opening home.
                goBrowser(nav)
                vm.openHome()
            }
            "safe" -> vm.openSafeModePanel()
            "shop" -> ShopsUi.open = true
            "history" -> go(nav, "history")
            "translate" -> vm.toggleTranslatePicker(true)
            "downloads" -> go(nav, "downloads")
            "settings" -> go(nav, "settings")
            "bookmark" -> vm.addBookmark()
            "bookmarks" -> go(nav, "bookmarks")
        }
    }
}
