/*
 * Tests the OTT hub: the composed screen's tiles and continue-watching row, the stored order and
 * hidden set, search, the permission auto-grant rule, and icon fetching with its file cache.
 * Screen text is gathered by walking the view tree to each Compose root and reading its unmerged
 * semantics. Order and hidden sets round-trip through the application context. OttIcons is driven
 * by swapping its getter function.
 */
package com.norletia.pro.ott

import android.app.Application
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import com.norletia.pro.data.model.HistoryEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OttHubTest {
    /**
     * Collects every text in the view tree. At a Compose root it walks the unmerged semantics, so
     * nested texts are listed one by one. Other view groups recurse into their children, and plain
     * views add nothing.
     */
    private fun texts(v: View): List<String> {
        if (v is RootForTest) {
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }; n.children.forEach(::walk) }
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        return if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
    }

    @Test
    fun hubShowsTilesAndContinueWatchingAndOpensThem() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val history = listOf(
            HistoryEntry("Show", "https://www.hotstar.com/in/shows/abc/123", 2_000),
            HistoryEntry("Login", "https://www.netflix.com/login", 3_000),
        )
        var opened: String? = null
        // fetchIcons = false keeps composition from fetching icons. The open callback records any
        // URL the screen opens.
        act.setContent { OttHubScreen(history, { opened = it }, {}, fetchIcons = false) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val shown = texts(act.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("OTT Hub", "CONTINUE WATCHING", "Netflix", "Prime Video")))
        // One resume chip: the hotstar watch page; the netflix login page is no watch page.
        assertEquals(2, shown.count { it == "JioHotstar" })
        // continueRow keeps only the hotstar show page, in the same order as the history.
        assertEquals(listOf("https://www.hotstar.com/in/shows/abc/123"), OttHub.continueRow(history).map { it.url })
        // Composing the screen alone must not open anything.
        assertNull(opened)
    }

    @Test
    fun reorderHideSearchAndDrmOnlyGrant() {
        val ctx = RuntimeEnvironment.getApplication()
        // Moves primevideo one place toward the front (-1) and saves the order. The assertion
        // below expects it to end ahead of netflix.
        val order = OttHub.move(OttHub.loadOrder(ctx), "primevideo", -1)
        OttHub.saveOrder(ctx, order)
        OttHub.saveHidden(ctx, setOf("youtube"))
        // With editing = false, arrange leaves out hidden ids, so youtube is not in the live list.
        val live = OttHub.arrange(OttHub.loadOrder(ctx), OttHub.loadHidden(ctx), editing = false).map { it.id }
        assertEquals(listOf("primevideo", "netflix"), live.take(2))
        assertTrue("youtube" !in live)
        assertEquals(listOf("zee5"), OttHub.search(OttHub.PLATFORMS, "zee").map { it.id })
        val drm = "android.webkit.resource.PROTECTED_MEDIA_ID"
        // A netflix.com subdomain asking only for protected media gets exactly that list back.
        assertEquals(listOf(drm), OttHub.autoGrant("m.netflix.com", arrayOf(drm))?.toList())
        // A host that merely ends in the same letters gets null.
        assertNull(OttHub.autoGrant("notnetflix.com", arrayOf(drm)))
        // A request that also asks for video capture is refused as a whole, not partly granted.
        assertNull(OttHub.autoGrant("netflix.com", arrayOf(drm, "android.webkit.resource.VIDEO_CAPTURE")))
    }

    @Test
    fun iconIsFetchedOnceAndServedFromTheCache() {
        val ctx = RuntimeEnvironment.getApplication()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val html = "<html><head><link rel=\"icon\" sizes=\"96x96\" href=\"/i.png\"></head></html>".toByteArray()
        // Serves the page HTML, and the PNG that its icon link points to. Any other URL gets null.
        OttIcons.getter = { u, _ -> if (u == "https://tv.test/") html else if (u == "https://tv.test/i.png") png else null }
        // The Unconfined dispatcher starts the work on the calling thread. The loop below still
        // waits for anything posted to the main looper.
        OttIcons.ensureUrl(ctx, "tv", "https://tv.test/", CoroutineScope(Dispatchers.Unconfined))
        // Polls up to 200 times, 10 ms apart, idling the main looper each time: about two seconds
        // at most.
        repeat(200) { if (OttIcons.icons["tv"] == null) { Thread.sleep(10); shadowOf(android.os.Looper.getMainLooper()).idle() } }
        assertTrue(OttIcons.icons["tv"] != null && File(ctx.filesDir, "ott_icons/tv.png").isFile)
        // Clears memory and makes every fetch fail. The second ensureUrl can then only find the
        // icon in the tv.png file written by the first.
        OttIcons.icons.clear()
        OttIcons.getter = { _, _ -> null }
        OttIcons.ensureUrl(ctx, "tv", "https://tv.test/", CoroutineScope(Dispatchers.Unconfined))
        // Checked at once, with no polling: a hit from the file cache must be in icons when
        // ensureUrl returns.
        assertTrue(OttIcons.icons["tv"] != null)
    }
}
