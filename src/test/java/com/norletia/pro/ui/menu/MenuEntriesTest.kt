/*
 * Composes the whole app host and runs every menu entry through the menu's own search field and Go
 * key, checking that each entry brings up its expected target. Before and after each entry it
 * takes a snapshot of the window's texts, descriptions and tags, the next started activity, the
 * recorded page commands and the latest toast. The marker must appear only in the after snapshot,
 * or, with a leading !, disappear. Between entries, the shared UI singletons and the view model's
 * state are put back.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ui.components.MenuStack
import com.norletia.pro.ui.navigation.NorletiaNavHost
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MenuEntriesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(app)
    /**
     * Filled by the collector started in the test with each non-null web command the view model
     * emits.
     */
    private val cmds = mutableListOf<Any>()

    /** Each entry and what it brings up in the running host: a drawn node (text or tag), a started activity, a page command or a toast. */
    private val targets = listOf(
        "History" to "menu_window_history", "Bookmarks" to "menu_window_bookmarks", "Downloads" to "menu_window_downloads",
        "NorleTia Music Pro" to "act:com.norletia.pro.music.MusicActivity", "Mirror" to "act:com.norletia.pro.mirroreasy.MirrorEasyActivity",
        "NorleTia Mouse" to "act:com.norletia.pro.mirror.TouchpadActivity", "Search" to "Search Google or type a URL",
        "Reopen closed tab" to "toast:No closed tabs", "Shop" to "shops_grid", "Themes" to "🌍 WORLD STYLES", "Home layout" to "Classic",
        "Calculator" to "Calculator · DEG", "Pro tools" to "Password", "Cast" to "Google Cast", "Data Saver" to "Data Saved Today",
        "Privacy" to "Privacy overview", "Auto Workflow" to "H/habit_h", "Mini Apps" to "No Mini Apps yet.", "Media" to "MEDIA DETECTED",
        "Track price" to "Tracked prices", "Voice command" to "toast:Microphone permission", "Save all images" to "cmd:RequestSaveImages",
        "Full screen" to "!omnibox", "Read aloud" to "cmd:EvaluateJs", "Text to Speech" to "Detailed settings",
        "Share URL" to "act:android.intent.action.CHOOSER", "Find in page" to "Find in page", "Save page" to "cmd:SaveWebArchive",
        "Print / PDF" to "Print to PDF", "Saved pages" to "No saved pages yet.", "Shield / Ad blocker" to "NorleTia Shield",
        "Safe mode" to "Blocks adult sites", "Block area" to "Tap an area to hide it", "Mobile / Desktop" to "toast:Desktop site ON",
        "Drop files" to "Recent", "Live TV" to "fw_livetv", "Radio" to "fw_radio", "Converter" to "act:android.intent.action.OPEN_DOCUMENT",
        "Download Safety Check" to "act:com.norletia.pro.downloads.AntivirusActivity", "Container tab" to "toast:Container tab",
        "Screenshot" to "cmd:RequestScreenshot", "Brightness" to "Use system brightness", "Text size" to "The quick brown fox",
        "Zoom" to "Zoom  100%", "Premium 10" to "Premium", "Page source" to "cmd:RequestPageSource", "Memo" to "Memo",
        "Clear data" to "Clear browsing data?", "Refresh" to "cmd:Reload", "Tabs" to "Search tabs", "Language" to "Choose language",
        "3D Rotate" to "toast:3D Rotate ON", "Settings" to "menu_window_settings", "Private tab" to "2/Tabs (2)", "Virtual mouse" to "Trackpad moves",
    )

    /**
     * Eight rounds of advancing main-looper time by 100 ms and forcing a layout pass, since
     * composition that depends on layout only happens during that pass.
     */
    private fun settle() = repeat(8) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); lay(activity.window.decorView) }
    private lateinit var activity: ComponentActivity
    /** Robolectric draws no frames: a layout pass composes what layouts subcompose (BoxWithConstraints). */
    private fun lay(v: android.view.View) { if (v is androidx.compose.ui.platform.ViewRootForTest) v.measureAndLayoutForTest(); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }
    private fun field() = windowSemanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "menu_search_field" }
    /**
     * Sets the field's text through its semantics SetText action, as typing would, then settles;
     * when no search field is shown it does nothing.
     */
    private fun type(text: String) = field()?.let { it.config[SemanticsActions.SetText].action!!(AnnotatedString(text)); settle() }

    /** What the window shows (texts/descriptions/tags), the last started activity, page commands and the last toast. */
    private fun world(): Set<String> = windowSemanticsNodes().map { n ->
        listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(), n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
            n.config.getOrNull(SemanticsProperties.TestTag)).joinToString("/")
    }.toSet() + "act:${shadowOf(app).nextStartedActivity?.let { it.component?.className ?: it.action }}" + cmds.map { "cmd:$it" } +
        "toast:${ShadowToast.getTextOfLatestToast()}"

    /** Each entry, found by the menu's search and run with its Go key, reaches its target on a page. */
    @Test fun eachEntryReachesItsTarget() {
        // With the choreographer paused and a 16 ms frame delay, frames run only as settle moves
        // looper time forward.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Unconfined runs the collector inline on each emission, so a command is in cmds as soon
        // as the view model sends it.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.webCmd.collect { if (it != null) cmds += it } }
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { activity = it }
        a.setContent { NorletiaNavHost(vm) }
        // A started page gives page-dependent entries such as Save page or Find in page a URL to
        // act on; base keeps this state for resetting.
        vm.navigateTo("https://a.example/"); vm.onPageStarted(vm.activeTabId, "https://a.example/"); settle()
        val base = vm.state.value
        for ((label, marker) in targets) {
            vm.toggleMenu(true); settle()
            type(label)
            // Cleared after typing, so only commands sent by running the entry are counted.
            cmds.clear()
            // world also takes the next started activity off Robolectric's queue, so an activity
            // started earlier is not counted in the after snapshot.
            val before = world()
            // The Go key runs the entry that the typed label brought up.
            field()!!.config[SemanticsActions.OnImeAction].action!!(); settle()
            type("")
            val after = world()
            // A ! marker, as in !omnibox for Full screen, must be present before and gone after,
            // so the two snapshots swap roles.
            val (was, now) = if (marker.startsWith("!")) after to before else before to after
            val m = marker.removePrefix("!")
            // The failure message adds up to six strings that are new in the after snapshot to the
            // label.
            assertTrue(label + (after - before).take(6), now.any { it.startsWith(m) } && was.none { it.startsWith(m) })
            // Resets the menu stack, the NextGen panel and the zoom window, which live outside the
            // view model's state, before base is restored.
            MenuStack.closeAll(); NextGen.panel = NextGen.Panel.NONE; ZoomUi.open = false
            vm._state.value = base; settle()
        }
        // Close app is run last because it finishes the activity the loop relies on.
        vm.toggleMenu(true); settle()
        type("Close app")
        field()!!.config[SemanticsActions.OnImeAction].action!!(); settle()
        assertTrue(a.isFinishing)
    }
}
