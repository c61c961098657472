/*
 * Follows the 3D view path from an image long-press through the image menu sheet to a HoloViewer
 * request. The test then runs the overlay's fetch, decode and save steps by hand. A
 * BrowserViewModel is pointed at a page and given a PNG data URI, and the sheet is composed in a
 * ComponentActivity and driven through semantics click actions. settle sleeps and advances the
 * main looper until a condition holds, since the save runs on another thread.
 */
package com.norletia.pro.holo

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.sheets.ImageMenuSheet
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HoloViewerHostTest {
    /**
     * One joined Text string per semantics node in the app's windows that has text.
     */
    private fun texts() = windowSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
    /**
     * Finds the first node whose text matches exactly, climbs its parents to the nearest one with
     * an OnClick action and invokes it, since the text node itself may not be clickable.
     */
    private fun tap(t: String) = windowSemanticsNodes().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == t }
        .let { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config } }.config[SemanticsActions.OnClick].action!!()
    /**
     * Up to 200 rounds of a 20 ms real sleep plus 50 ms of looper time; it returns quietly if the
     * condition never holds, leaving the next assertion to fail.
     */
    private fun settle(until: () -> Boolean) {
        repeat(200) { if (!until()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }
    }

    @Test
    fun imageMenu3dViewOpensTheViewerRequestAndItsImageSaves() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        vm.navigateTo("https://news.example/a")
        // A solid 40×30 PNG whose byte count is later compared with what the save writes.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2266AA.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // A long-press on the active tab with the data URI and the page URL opens the image menu
        // in state.
        vm.onImageLongPress(vm.activeTabId, "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "https://news.example/a")
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { ImageMenuSheet(vm.state.collectAsState().value, vm) }
        settle { "3D view" in texts() }
        tap("3D view")
        settle { HoloViewer.request != null }
        val req = HoloViewer.request!!
        // The request must be marked as coming from menu, and opening it must clear the image
        // menu.
        assertEquals("menu" to null, req.via to vm.state.value.imageMenu)
        // The overlay's own steps (its GL view needs EGL, which Robolectric lacks): fetch, decode, Save.
        val fetched = fetchImage(req, act)!!
        val bmp = decodeFetched(fetched)!!
        assertEquals(40 to 30, bmp.width to bmp.height)
        // Robolectric's own MediaStore stream can't close on JDK 17: the insert's row gets a stream of ours.
        val saved = ByteArrayOutputStream()
        shadowOf(act.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(act.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), saved)
        // saveImage suspends and shows a toast, so it runs under runBlocking on a new thread while
        // the test thread keeps idling the main looper through settle.
        Thread { runBlocking { saveImage(req, act, mutableStateOf(fetched), vm) } }.start()
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Image saved to Downloads/Aco", ShadowToast.getTextOfLatestToast())
        // The saved length equals the PNG's, so the fetched bytes are written as they are rather
        // than re-encoded.
        assertEquals(png.size, saved.size())
    }
}
