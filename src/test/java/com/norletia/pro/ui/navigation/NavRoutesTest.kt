package com.norletia.pro.ui.navigation

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFromScreen
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.radio.RadioUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavRoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(app)
    private val nav = NavHostController(app).apply {
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = Routes.BROWSER) {
            listOf(Routes.BROWSER, Routes.SETTINGS, Routes.BOOKMARKS, Routes.HISTORY, Routes.DOWNLOADS,
                Routes.EXTENSIONS, Routes.TRANSLATOR, Routes.TTS, Routes.SHOP).forEach { composable(it) {} }
        }
    }
    private fun route() = nav.currentDestination?.route

    /** Menu keys open their routes; a primary screen replaces the one above the browser; Back pops to the browser. */
    @Test fun menuRoutesAndBack() {
        val menu = BottomChromeMenuAction(vm, nav)
        menu("translator")
        assertEquals(Routes.TRANSLATOR, route())
        menu("history")
        menu("settings")
        assertEquals(Routes.SETTINGS, route())
        BottomChromeBack(Routes.SETTINGS, nav, vm)()
        assertEquals(Routes.BROWSER, route())
        assertFalse(nav.safePop())
        nav.go(Routes.SHOP)
        BottomChromeGoBrowser(nav, vm)()
        assertEquals(Routes.BROWSER, route())
        assertTrue(vm.state.value.showHome)
    }

    /** A page opened from a library screen returns there on Back. */
    @Test fun backReturnsToOpeningScreen() {
        vm.openFromScreen("https://a.example/", Routes.BOOKMARKS)
        BottomChromeBack(Routes.BROWSER, nav, vm)()
        assertEquals(Routes.BOOKMARKS, route())
        nav.resetToBrowser()
        assertEquals(Routes.BROWSER, route())
    }

    /** Every semantics node of every window (activity, menu sheet, dialogs). */
    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val g = Class.forName("android.view.WindowManagerGlobal")
        val f = g.getDeclaredField("mViews").apply { isAccessible = true }
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        (f.get(g.getMethod("getInstance").invoke(null)) as List<*>).toList().forEach { walk(it as View) }
        return out
    }
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString()
    private fun find(p: (SemanticsNode) -> Boolean) = nodes().let { all -> all.firstOrNull(p)
        ?: error(all.joinToString("|") { text(it) + "#" + it.config.getOrNull(SemanticsProperties.TestTag) + "#" + it.config.getOrNull(SemanticsProperties.ContentDescription) }) }

    /** The host draws the nav bar; "Radio" typed in the menu search and sent opens the radio over the host. */
    @Test fun hostMenuOpensRadio() {
        // The host's animations run forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { NorletiaNavHost(vm = vm) }
        assertTrue(nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Menu") })
        vm.toggleMenu(true)
        val field = find { it.config.getOrNull(SemanticsProperties.TestTag) == "menu_search_field" }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString("Radio"))
        nodes()
        field.config[SemanticsActions.OnImeAction].action!!()
        assertTrue(RadioUi.open)
        assertTrue(nodes().any { text(it).endsWith("stations") })
    }
}
