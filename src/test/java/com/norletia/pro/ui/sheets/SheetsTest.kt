/*
 * Drives the browser's sheets, dialogs and overlays under Robolectric. Each test sets view-model
 * state, composes one sheet into a fresh ComponentActivity through show, and taps nodes found by
 * label across the semantics trees of every window. It then asserts on the view model's state or
 * its last WebCommand. Node reads idle the main looper first, so recompositions and dialog windows
 * have settled. After each test, forgetTabs clears the stored tab session and closeWindows
 * destroys every activity opened, so later tests neither restore tabs nor find stale nodes.
 */
package com.norletia.pro.ui.sheets

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.applySourceEdit
import com.norletia.pro.browser.closeTtsReader
import com.norletia.pro.browser.setBlockSite
import com.norletia.pro.browser.setTtsEnabled
import com.norletia.pro.browser.toggleAdsOnPage
import com.norletia.pro.browser.openAdBlockSheet
import com.norletia.pro.browser.resetFilterLists
import com.norletia.pro.browser.openAddPageSheet
import com.norletia.pro.browser.openBrightnessSheet
import com.norletia.pro.browser.openTextSizeSheet
import com.norletia.pro.browser.openTranslateSheet
import com.norletia.pro.browser.openTtsSheet
import com.norletia.pro.browser.toggleBlockArea
import com.norletia.pro.browser.onSitePermissionRequest
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.VideoSource
import com.norletia.pro.net.SecureDns
import com.norletia.pro.saved.SavedPages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SheetsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(ctx)

    /**
     * Runs queued main-looper work such as recomposition, dialog attachment and effects, so reads
     * after it see the settled UI.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every activity built by show, kept so closeWindows can tear each one down.
     */
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()

    /** The stored tab session outlives a test in this JVM (DataStore): leave none for the next one's restore. */
    @org.junit.After fun forgetTabs() = kotlinx.coroutines.runBlocking { vm.writeTabs(emptyList(), "") }

    /** Composes [sheet] over the view model's live state, as the browser host does. */
    private fun show(sheet: @Composable (BrowserUiState) -> Unit) {
        // setup() takes the activity through create, start and resume, so its window is attached
        // before content is set.
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
        // collectAsState makes the sheet recompose on every state change, so a tap's effect shows
        // in the next nodes() read.
        a.setContent { sheet(vm.state.collectAsState().value) }
        idle()
    }

    /** The test's windows close with it, so the next test reads only its own. */
    @After fun closeWindows() { activities.forEach { it.pause().stop().destroy() }; idle() }

    /**
     * Idles first, because a tap's state change reaches the semantics tree only after
     * recomposition.
     */
    private fun nodes(): List<SemanticsNode> {
        idle()
        return windowSemanticsNodes()
    }

    /**
     * Texts and descriptions are each joined with ", ". For example, texts "Recipe" and
     * "food.example" give "Recipe, food.example". The trim removes the stray space when one part
     * is missing.
     */
    private fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString() + " " +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString()).trim()

    /**
     * Invokes the click action directly instead of a touch event. The config lookup throws if the
     * node has no OnClick, and !! throws if its action is null.
     */
    private fun tap(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!(); idle() }

    /**
     * Accepts an exact label or one starting "text, ", such as a title followed by a subtitle. It
     * looks only among clickable nodes, so plain text with the same words is skipped. first()
     * throws if nothing matches.
     */
    private fun tap(text: String) =
        tap(nodes().first { (it.label() == text || it.label().startsWith("$text, ")) && SemanticsActions.OnClick in it.config })

    /**
     * Switches and checkboxes in tree order; tests pick them by index, so a reordered sheet
     * changes which one is tapped.
     */
    private fun toggles() = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }

    /**
     * Pairs navigateTo with onPageStarted on the active tab, as a real load would, so the tab has
     * this URL before a sheet reads it.
     */
    private fun open(url: String) { vm.navigateTo(url); vm.onPageStarted(vm.activeTabId, url) }

    /** A certificate error: Proceed Anyway allows the site for the session and loads it again. */
    @Test fun recoveryOverlayProceeds() {
        // Puts the active tab into an "ssl" error state so the overlay offers its recovery
        // actions.
        vm.onTabLoadError(vm.activeTabId, "https://badcert.example/", "ssl", "untrusted")
        show { TabRecoveryOverlay(it, vm) }
        tap("Proceed Anyway")
        // The allowance is keyed by bare host, with no scheme or path.
        assertTrue("badcert.example" in SecureDns.unsafeAllowed)
        assertEquals(WebCommand.LoadUrl("https://badcert.example/"), vm.webCmd.value)
        assertEquals(null, vm.state.value.tab.errorKind)
    }

    /** A site blocked from auto-translate in the sheet shows its switch on when the sheet opens there again. */
    @Test fun translateSheetShowsBlockedSite() {
        open("https://shop.example/a")
        vm.openTranslateSheet(true)
        show { TranslateActionSheet(it, vm) }
        // The first toggle is the sheet's block-site switch.
        tap(toggles().first())
        assertEquals(listOf("shop.example"), vm.state.value.translateBlacklist)
        // Closing and reopening checks that the switch is drawn from translateBlacklist when the
        // sheet shows again.
        vm.openTranslateSheet(false); idle()
        vm.openTranslateSheet(true)
        assertEquals(ToggleableState.On, toggles().first().config[SemanticsProperties.ToggleableState])
    }

    @Test fun brightnessFollowsSystem() {
        vm.openBrightnessSheet(true)
        show { BrightnessSheet(it, vm) }
        tap(toggles().single())
        // -1f is Android's "no override" window brightness, so the window follows the system
        // setting.
        assertEquals(-1f, vm.state.value.windowBrightness)
    }

    @Test fun textSizePreset() {
        vm.openTextSizeSheet(true)
        show { TextSizeSheet(it, vm) }
        tap("Large")
        assertEquals(125, vm.state.value.textZoomPercent)
    }

    /** Undo shows the element hidden last again; the earlier one stays hidden. */
    @Test fun blockAreaUndo() {
        open("https://news.example/a")
        vm.toggleBlockArea()
        // Two elements are hidden in order; Undo is expected to restore only the later one,
        // ".popup".
        vm.onBlockAreaSelector(vm.activeTabId, "#cookie")
        vm.onBlockAreaSelector(vm.activeTabId, ".popup")
        show { BlockAreaBar(it, vm) }
        tap("Undo")
        val css = vm.state.value.blockCssByHost["news.example"].orEmpty()
        assertTrue(css.contains("#cookie") && !css.contains(".popup"))
        assertEquals(1, vm.state.value.blockAreaCount)
        // Undo also reaches the live page, through an EvaluateJs command whose script names the
        // block-CSS marker.
        assertTrue((vm.webCmd.value as WebCommand.EvaluateJs).script.contains("__norletia_block_css"))
        tap("Reset")
        // Reset is expected to drop the host's entry entirely, not leave an empty string for
        // news.example.
        assertTrue(vm.state.value.blockCssByHost.isEmpty())
    }

    @Test fun translateRunsPageScript() {
        open("https://news.example/a")
        // Sets the target language directly in state, bypassing the language picker.
        vm._state.value = vm.state.value.copy(translateLangCode = "de")
        vm.openTranslateSheet(true)
        show { TranslateActionSheet(it, vm) }
        tap("Translate")
        assertTrue((vm.webCmd.value as WebCommand.EvaluateJs).script.contains("translateBatch"))
        // Besides sending the script, the active tab must be cleared to use the translation
        // bridge.
        assertTrue(vm.bridgeMayTranslate(vm.activeTabId))
        assertFalse(vm.state.value.showTranslateSheet)
    }

    @Test fun readAloudPlaysAndPauses() {
        vm.onPageTextForTts("First sentence here. Second one follows.")
        vm.openTtsSheet(true)
        show { TtsEnableSheet(it, vm) }
        tap("Play")
        assertTrue(vm.state.value.ttsSpeaking)
        assertEquals(1, vm.state.value.ttsTotal)
        tap("Pause")
        assertTrue(vm.state.value.ttsPaused)
        // Stop ends speaking even while playback is paused.
        tap("Stop")
        assertFalse(vm.state.value.ttsSpeaking)
    }

    @Test fun addPageBookmarks() {
        open("https://docs.example/guide")
        vm.openAddPageSheet(true)
        // The trailing lambda is an empty callback the sheet takes.
        show { AddPageSheet(it, vm) {} }
        tap("Add to bookmark")
        // The bookmark keeps the full URL, path included.
        assertEquals(listOf("https://docs.example/guide"), vm.state.value.bookmarks.map { it.url })
        assertFalse(vm.state.value.showAddPageSheet)
    }

    /** Allowing ads on the site lists it on the whitelist; Apply reloads; Remove takes it off. */
    @Test fun adBlockerAllowsSite() {
        open("https://shop.example/item?id=1")
        vm.openAdBlockSheet(true)
        // The whitelist dialog is composed alongside the sheet so "Ad whitelist" can show it in
        // the same activity.
        show { AdBlockerSheet(it, vm) {}; AdWhitelistDialog(it, vm) }
        tap(toggles()[1])
        assertEquals(setOf("shop.example"), vm.state.value.adAllowHosts)
        tap("Apply")
        assertEquals(WebCommand.Reload, vm.webCmd.value)
        assertFalse(vm.state.value.showAdBlockSheet)
        // Apply closed the sheet, so it is reopened to reach the whitelist.
        vm.openAdBlockSheet(true)
        tap("Ad whitelist")
        tap("Remove")
        assertTrue(vm.state.value.adAllowHosts.isEmpty())
    }

    /** "Update now" loads EasyList and EasyPrivacy (stubs: easylist.to), and their rules classify requests. */
    @Test fun adBlockerUpdatesItsLists() {
        vm.openAdBlockSheet(true)
        show { AdBlockerSheet(it, vm) {} }
        tap("Update now")
        // The list update finishes off the main thread. The loop re-reads nodes, which idles,
        // until the status line appears or 10 seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (nodes().none { it.label().startsWith("EasyList + EasyPrivacy") } && System.currentTimeMillis() < deadline) {
            // sendApplyNotifications publishes snapshot writes made on other threads, so the
            // composition sees the loader's result.
            androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications(); Thread.sleep(50)
        }
        try {
            // The message lists every label, so a failure shows what the sheet actually displayed.
            assertTrue(nodes().map { it.label() }.toString(), nodes().any { it.label().startsWith("EasyList + EasyPrivacy: ") && "network rules active" in it.label() })
            // Shield.classify is global, so it already uses the rules just loaded.
            assertEquals(com.norletia.pro.shield.FilterEngine.Category.TRACKER, com.norletia.pro.shield.Shield.classify("https://adsrv300.example/p.gif", "https://news.example/"))
        } finally { vm.resetFilterLists(); idle() }
    }

    @Test fun savedPageOpens() {
        // newArchive gives an id and a file. The file gets a minimal MIME header, and
        // onArchiveWritten records it under the title "Recipe".
        val (id, file) = SavedPages.newArchive(ctx, "Recipe")
        file.writeText("MIME-Version: 1.0")
        SavedPages.onArchiveWritten(ctx, id, file, "Recipe", "https://food.example/r", null)
        show { SavedPagesSheet(vm, canPrint = true) }
        tap("Recipe")
        assertEquals(WebCommand.LoadUrl("file://" + file.absolutePath), vm.webCmd.value)
        // Two tabs: the saved page opens beside the existing tab instead of replacing it.
        assertEquals(2, vm.state.value.tabs.size)
    }

    /** The page source opens in the editor; Copy takes the edited text, Close leaves it. */
    @Test fun sourceEditorCopiesAndCloses() {
        // Feeds source as if the page had returned it, which opens the editor.
        vm.onPageSourceResult("<p>hello</p>")
        show { SourceEditorDialog(it, vm) }
        tap("Copy")
        // Under Robolectric the system clipboard keeps what Copy put there, so the text can be
        // read back.
        val cm = ctx.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals("<p>hello</p>", cm!!.primaryClip!!.getItemAt(0).text.toString())
        tap("Close")
        assertFalse(vm.state.value.sourceEditorOpen)
    }

    /** "Reload For URL" writes the edited source into the page; "For Blob" opens it as a blob: URL. */
    @Test fun sourceEditsApplyToPage() {
        vm.applySourceEdit("<p>hi</p>", replaceBlob = false)
        // Inside the JavaScript string literal the expected script escapes "</p>" as "<\/p>", so
        // the text cannot close an enclosing script element.
        assertTrue((vm.webCmd.value as WebCommand.EvaluateJs).script.contains("document.write(\"<p>hi<\\/p>\")"))
        vm.applySourceEdit("<p>hi</p>", replaceBlob = true)
        assertTrue((vm.webCmd.value as WebCommand.EvaluateJs).script.contains("URL.createObjectURL"))
    }

    /** Page allowances ignore query and fragment; a site is blocked from auto-translate once; closing the reader hides it. */
    @Test fun sheetRules() {
        open("https://shop.example/item?id=1#x")
        vm.toggleAdsOnPage()
        assertEquals(setOf("https://shop.example/item"), vm.state.value.adAllowPages)
        // Blocking twice still leaves a single entry.
        vm.setBlockSite(true); vm.setBlockSite(true)
        assertEquals(listOf("shop.example"), vm.state.value.translateBlacklist)
        vm.setTtsEnabled(true); vm.closeTtsReader()
        assertFalse(vm.state.value.ttsEnabled)
    }

    /** A detected main video shows the indicator; tapping it opens the video actions. */
    @Test fun videoIndicatorOpensActions() {
        // Sets the video and a shown-at time of now straight into state, so the indicator has
        // something to display.
        vm._state.value = vm.state.value.copy(mainVideo = MainVideoInfo("https://v.example/w", "Clip", true),
            mainVideoShownAt = System.currentTimeMillis())
        show { MainVideoIndicator(it, vm) }
        tap("Video actions")
        assertTrue(vm.state.value.showVideoActions)
    }

    /** A page asks for protected media: Allow grants exactly that and closes the prompt. */
    @Test fun sitePermissionAllows() {
        var granted: List<String>? = null
        // The request records whatever the prompt grants, so the test can check exactly which
        // resources were allowed.
        vm.onSitePermissionRequest(vm.activeTabId, object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://tv.example/")
            override fun getResources() = arrayOf(RESOURCE_PROTECTED_MEDIA_ID)
            override fun grant(r: Array<String>) { granted = r.toList() }
            override fun deny() {}
        })
        show { SitePermissionDialog(it, vm) }
        tap("Allow")
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), granted)
        assertEquals(null, vm.state.value.sitePermissionPrompt)
    }

    @Test fun imageMenuOpensInNewTab() {
        // The long-press records the image URL and its page, which opens the image menu.
        vm.onImageLongPress(vm.activeTabId, "https://img.example/a.png", "https://a.example/")
        show { ImageMenuSheet(it, vm) }
        tap("Open image in new tab")
        assertEquals("https://img.example/a.png", vm.state.value.tab.url)
        assertEquals(null, vm.state.value.imageMenu)
    }

    /** Video download options: the stand-in's HLS master gives its rendition; picking it opens the save prompt. */
    @Test fun videoDownloadOptionsFromHls() {
        // DownloadPrompt.current is global, so a prompt left by an earlier test is cleared first.
        DownloadPrompt.current = null
        val info = MainVideoInfo("https://media.example.com/watch", "Clip", true,
            sources = listOf(VideoSource("https://media.example.com/hls/master.m3u8", kind = "hls", format = "hls")))
        // One labelled option per rendition found from the HLS source; here there is exactly one.
        val opts = resolveOptions(info)
        assertEquals(listOf("90p · HLS → MP4"), opts.map { it.label })
        vm.openVideoActions(true)
        // The select call returns an action, which is invoked at once.
        VideoDownloadOptionsSelect(opts, opts[0], "Clip", info, vm)()
        // The rendition's URL is resolved against the master's folder: ".../hls/master.m3u8" gives
        // ".../hls/video.m3u8".
        assertEquals("https://media.example.com/hls/video.m3u8", DownloadPrompt.current!!.options.first().url)
        assertFalse(vm.state.value.showVideoActions)
    }
}

/** Every semantics node of every window (activity, dialogs, popups). */
internal fun windowSemanticsNodes(): List<SemanticsNode> {
    // Reads the hidden WindowManagerGlobal root-view list by reflection. Dialogs and popups live
    // in separate windows, and reading the roots includes them.
    val g = Class.forName("android.view.WindowManagerGlobal")
    val f = g.getDeclaredField("mViews").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val roots = (f.get(g.getMethod("getInstance").invoke(null)) as List<View>).toList()
    val out = mutableListOf<SemanticsNode>()
    fun walk(v: View) {
        // Passing true gives the merged tree, so a clickable parent carries its children's texts
        // in one label.
        if (v is ViewRootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    roots.forEach(::walk)
    return out
}
