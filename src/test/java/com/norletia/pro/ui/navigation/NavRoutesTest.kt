/*
 * Checks that the bottom chrome's menu, Back and go-to-browser actions move a real
 * NavHostController between routes under Robolectric. It also checks that Back from a page opened
 * off a library screen lands on that screen. The view model and the controller are fields. JUnit
 * builds a new test instance per method, so each test starts on the browser with fresh state.
 */
package com.norletia.pro.ui.navigation

import android.app.Application
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFromScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavRoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(app)
    private val nav = NavHostController(app).apply {
        // A "composable" destination needs ComposeNavigator in the provider before the graph is
        // set, or building the graph fails for want of that navigator.
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = Routes.BROWSER) {
            listOf(Routes.BROWSER, Routes.SETTINGS, Routes.BOOKMARKS, Routes.HISTORY, Routes.DOWNLOADS,
                Routes.EXTENSIONS, Routes.TRANSLATOR, Routes.TTS, Routes.SHOP).forEach { composable(it) {} }
        }
    }
    /**
     * The top destination's route string, compared against the Routes constants; it is null only
     * if no destination is current.
     */
    private fun route() = nav.currentDestination?.route

    /** Menu keys open their routes; a primary screen replaces the one above the browser; Back pops to the browser. */
    @Test fun menuRoutesAndBack() {
        val menu = BottomChromeMenuAction(vm, nav)
        menu("translator")
        assertEquals(Routes.TRANSLATOR, route())
        // Two primary screens in a row. The Back assertion below proves settings replaced history
        // instead of stacking above it.
        menu("history")
        menu("settings")
        assertEquals(Routes.SETTINGS, route())
        BottomChromeBack(Routes.SETTINGS, nav, vm)()
        assertEquals(Routes.BROWSER, route())
        // With only the browser left, safePop is expected to refuse and report false.
        assertFalse(nav.safePop())
        nav.go(Routes.SHOP)
        BottomChromeGoBrowser(nav, vm)()
        assertEquals(Routes.BROWSER, route())
        // Going to the browser from the shop is expected to show the home page as well as switch
        // the route.
        assertTrue(vm.state.value.showHome)
    }

    /** A page opened from a library screen returns there on Back. */
    @Test fun backReturnsToOpeningScreen() {
        // Records BOOKMARKS as the screen this page came from. Back from BROWSER then returns
        // there.
        vm.openFromScreen("https://a.example/", Routes.BOOKMARKS)
        BottomChromeBack(Routes.BROWSER, nav, vm)()
        assertEquals(Routes.BOOKMARKS, route())
        nav.resetToBrowser()
        assertEquals(Routes.BROWSER, route())
    }
}
