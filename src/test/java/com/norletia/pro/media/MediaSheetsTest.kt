/*
 * Composes both sheets against one BrowserViewModel seeded with an ad and then a clip, with the
 * media sheet open and the download list emptied. Each test taps by visible text, climbing to the
 * nearest clickable ancestor. It then reads the result from the view model or from the shared
 * NorletiaDownloads and NextGen state. The activity is destroyed after each test so no composition
 * outlives it.
 */
package com.norletia.pro.media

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
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The detected-media sheet and the download-file sheet, composed as the browser host draws them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaSheetsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * The view model is made on the application directly, so its state is seeded by writing
     * _state.
     */
    private val vm = BrowserViewModel(ctx)
    private val clip = DetectedMedia("http://127.0.0.1:9/v/clip.mp4", "Video", "video/mp4", format = "mp4", suggestedName = "Clip")
    /**
     * Listed before clip, so the expectations below show it is passed over as the top media.
     */
    private val ad = DetectedMedia("https://ads.example/ads/pre.mp4", format = "mp4")

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun setUp() {
        // The download list is shared, so it is cleared first; otherwise the single() check in the
        // download test could see old items.
        NorletiaDownloads._items.value = emptyList()
        vm._state.value = vm.state.value.copy(detectedMedia = listOf(ad, clip))
        vm.openMediaSheet(true)
        // Both sheets share one composition, so tapping a row in the media sheet can bring up the
        // download sheet on the same screen.
        activity.get().setContent { DetectedMediaSheet(vm); DownloadFileSheet(vm) }
        idle()
    }

    @After fun tearDown() {
        activity.pause().stop().destroy()
        idle()
    }

    /**
     * Runs the looper first so pending recompositions land before nodes are read.
     */
    private fun nodes(): List<SemanticsNode> {
        idle()
        return windowSemanticsNodes()
    }

    private fun tap(text: String) {
        // first() throws when no node has exactly that text, failing the test at the tap.
        val n = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Full screen plays the top media (ads filtered out) in a new tab and closes the sheet. */
    @Test fun fullScreenPlaysTheTopMedia() {
        tap("Full screen")
        assertEquals(clip.url, vm.state.value.tab.url)
        assertFalse(vm.state.value.showMediaSheet)
    }

    /** A row opens the download sheet; Download queues it in the engine and the session list. */
    @Test fun downloadFromTheSheetQueuesTheFile() {
        tap("Clip")
        assertEquals(clip, vm.state.value.downloadTarget)
        tap("Download")
        val d = NorletiaDownloads.items.value.single()
        assertEquals(clip.url, d.url)
        // The session list holds file-name-to-URL pairs, using the name the download engine chose.
        assertEquals(listOf(d.fileName to clip.url), vm.state.value.downloads)
        assertNull(vm.state.value.downloadTarget)
    }

    @Test fun castHandsTheMediaToTheCastPanel() {
        tap("Cast")
        // castTarget and panel are held on NextGen itself, so their values can carry over into
        // later tests.
        assertEquals(clip.url, NextGen.castTarget?.url)
        assertEquals(NextGen.Panel.CAST, NextGen.panel)
    }
}
