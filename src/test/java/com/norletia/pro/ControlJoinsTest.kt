/*
 * Runs one long walk inside a single MainActivity. It checks that the page host, 3D Rotate,
 * bookmark sorting, ask-before-download and the download progress strip each reach their work. A
 * loopback HTTP server gives the downloads real bytes to fetch. Because Robolectric draws no
 * frames, every step is followed by settle, which idles the main looper and forces layout so that
 * Compose catches up. Global state changed by the walk is put back in a finally block and in
 * @After.
 */
package com.norletia.pro

import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.browser.BgWebView
import com.norletia.pro.browser.deleteBookmark
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.browser.webViews
import com.norletia.pro.data.model.Bookmark
import com.norletia.pro.downloads.DlStatus
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ui.components.MenuStack
import com.norletia.pro.ui.components.PageRotate
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/**
 * Controls that now reach their work, from the app's start (another is in
 * ActivityHooksTest). One walk in one activity: a later test's composition in this sandbox would
 * not recompose (see compose-isolated.txt).
 */
@RunWith(RobolectricTestRunner::class)
class ControlJoinsTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so each access reads the activity's current view model.
     */
    private val vm get() = activity.browserVm
    /**
     * Port 0 lets the system pick a free port on loopback; url() reads it back.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val release = CountDownLatch(1)

    @Before fun start() {
        // A paused choreographer with a 16 ms frame delay makes frames advance only when the
        // looper is idled.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Sends a 4-byte body that matches its declared length, so the download can complete.
        server.createContext("/file.bin") { ex -> ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write(byteArrayOf(1, 2, 3, 4)) } }
        // Half of the body, then it waits: the download stays running.
        server.createContext("/slow.bin") { ex ->
            ex.sendResponseHeaders(200, 2048); ex.responseBody.write(ByteArray(1024)); ex.responseBody.flush()
            // Waits at most 20 s for release. Closing may fail if the client has already gone, so
            // the error is swallowed.
            release.await(20, TimeUnit.SECONDS); runCatching { ex.close() }
        }
        // Started before the activity so that any download enqueued later finds it listening.
        server.start()
        // setup() takes the activity through create, start and resume before the walk begins.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    /**
     * Counting down first frees a handler blocked on the latch before stop(0) shuts the server.
     */
    @After fun stop() { release.countDown(); server.stop(0) }

    private fun url(p: String) = "http://127.0.0.1:${server.address.port}$p"

    /** Robolectric draws no frames: a layout pass composes what layouts subcompose. */
    private fun lay(v: android.view.View) {
        // measureAndLayoutForTest lays out the Compose root, which composes any content that
        // layouts subcompose.
        if (v is ViewRootForTest) v.measureAndLayoutForTest()
        // Recurses through every child, so Compose roots nested in dialogs or popups are laid out
        // too.
        if (v is ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i))
    }
    /**
     * Each of the default 8 steps idles the main looper for 100 ms and then lays out the whole
     * window.
     */
    private fun settle(steps: Int = 8) = repeat(steps) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); lay(activity.window.decorView) }
    /**
     * Joins a node's text and content description with "/". A node with the text "Find" and no
     * description gives "Find".
     */
    private fun label(n: SemanticsNode) = listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()).joinToString("/")
    private fun nodes() = windowSemanticsNodes()
    private fun texts() = nodes().map(::label)
    /**
     * Runs the node's OnClick and then settles, so the result of the click is visible to the next
     * lookup.
     */
    private fun tap(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!(); settle() }
    /**
     * Picks the first clickable node whose label matches exactly. A miss fails with every label on
     * screen.
     */
    private fun tap(text: String) = tap(nodes().firstOrNull { SemanticsActions.OnClick in it.config && label(it) == text } ?: error("no '$text' in ${texts()}"))

    /** A main-menu entry, found by the menu's search and run with its Go key. */
    private fun menu(entry: String) {
        // Opens the menu, writes the entry into its search field and fires the IME action. The
        // field is looked up again after each settle because recomposition can replace the node.
        vm.toggleMenu(true); settle()
        val field = { nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "menu_search_field" } }
        field().config[SemanticsActions.SetText].action!!(AnnotatedString(entry)); settle()
        field().config[SemanticsActions.OnImeAction].action!!(); settle()
    }

    @Test fun menuBookmarksDownloadsAndRotateReachTheirWork() {
        // Calls onPageStarted by hand so the tab acts as if the page began loading.
        vm.navigateTo("https://a.example/"); vm.onPageStarted(vm.activeTabId, "https://a.example/"); settle()

        // 10. The page's host holds the active tab's WebView, shown; 3D Rotate tilts the host.
        val wv = vm.webViews.peek(vm.activeTabId) as BgWebView
        // PageView's AndroidView hosts the active tab's WebView in a FrameLayout and does not park
        // it.
        assertTrue(wv.parent is android.widget.FrameLayout && !wv.parked)
        // Counts the page_view node's modifiers whose class name contains GraphicsLayer.
        // pageRotate3d is expected to add exactly one.
        val layers = { nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "page_view" }.layoutInfo
            .getModifierInfo().count { it.modifier.javaClass.simpleName.contains("GraphicsLayer") } }
        // Baseline count taken with the rotation off.
        val flat = layers()
        menu("3D Rotate"); settle(10)
        // With 3D Rotate on, the count must be the baseline plus one.
        assertTrue(PageRotate.on && layers() == flat + 1)
        PageRotate.toggle(); MenuStack.closeAll(); settle(10)
        // Toggling the rotation off and closing the menus returns the count to the baseline.
        assertEquals(flat, layers())

        // 7. Bookmarks › More sorts by name, then by date (newest first).
        vm._state.update { it.copy(bookmarks = listOf(Bookmark("z", "Zeta", "https://z.example/", 2L), Bookmark("a", "Alpha", "https://a.example/", 1L))) }
        // The two seeded bookmarks start in the order Zeta (2L) then Alpha (1L), so sorting by
        // name has to reverse them.
        menu("Bookmarks")
        tap("More"); tap("Sort by name")
        assertEquals(listOf("Alpha", "Zeta"), vm.state.value.bookmarks.map { it.title })
        // Once a sort is picked, its submenu must be gone, so "Sort by date" is no longer among
        // the labels.
        assertFalse(texts().any { it == "Sort by date" })
        tap("More"); tap("Sort by date")
        // Sorting by date puts the larger value first: 2L before 1L.
        assertEquals(listOf("Zeta", "Alpha"), vm.state.value.bookmarks.map { it.title })
        // Removes both seeded bookmarks and closes the menus, so the later steps start clean.
        vm.deleteBookmark("z"); vm.deleteBookmark("a"); MenuStack.closeAll(); settle()

        // A snapshot of the download list, restored in the finally block.
        val before = NorletiaDownloads.items.value
        // Turned on here; the finally block turns it off again whatever fails.
        NextGen.updateAskBeforeDownload(true)
        try {
            // 8. With "Ask before downloading" on, a download waits for the dialog's confirm.
            val id = NorletiaDownloads.enqueue(activity, url("/file.bin"), "asked", "bin", "application/octet-stream", "direct", null, null)
            // With asking on, the enqueue call stops at a dialog instead of starting the download.
            settle()
            // The dialog's title node serves as the anchor for finding its buttons.
            val title = nodes().first { label(it) == "Download" }
            // The dialog names the file as the name plus the extension, here asked.bin.
            assertTrue(texts().any { it.startsWith("asked.bin") })
            // Nothing is in the list until the dialog is confirmed.
            assertTrue(NorletiaDownloads.items.value.none { it.id == id })
            // Climbs to the root of the title's tree, walks it level by level, and keeps only the
            // nodes with the Button role.
            val buttons = generateSequence(title) { it.parent }.last().let { root ->
                generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }.toList()
            }
            // Material's dialog lays out dismiss, then confirm.
            tap(buttons.last())
            // Gives the download 10 seconds to complete, polling every 50 ms.
            val end = System.currentTimeMillis() + 10_000
            while (NorletiaDownloads.items.value.firstOrNull { it.id == id }?.status != DlStatus.COMPLETED && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals(DlStatus.COMPLETED, NorletiaDownloads.items.value.first { it.id == id }.status)
            // Confirming clears the pending download held by NextGen.
            assertEquals(null, NextGen.pendingDownload)
            // Turned off so that the next enqueue starts at once, with no dialog.
            NextGen.updateAskBeforeDownload(false)

            // 9. A running download shows in the progress strip.
            val slow = NorletiaDownloads.enqueue(activity, url("/slow.bin"), "slow", "bin", "application/octet-stream", "direct", null, null)
            // The /slow.bin handler has sent only half its body, so the download stays running
            // while the strip is checked.
            settle()
            // The list of labels doubles as the failure message.
            assertTrue(texts().toString(), texts().contains("Downloading…") && texts().contains("slow.bin"))
            // Cancelled so that no running download outlives the walk.
            NorletiaDownloads.cancel(slow)
        } finally {
            // Releasing the latch here lets the slow handler finish even when an assertion above
            // has failed.
            NextGen.updateAskBeforeDownload(false); release.countDown()
            // Restores the snapshot and persists it, so the test's downloads don't remain in saved
            // state.
            NorletiaDownloads._items.value = before; NorletiaDownloads.persist()
        }
    }
}
