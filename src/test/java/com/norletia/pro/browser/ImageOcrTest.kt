/*
 * Runs the image OCR translate path from end to end. The view model asks the page for its images,
 * and the bridge's ocrImages call hands back one image entry. The image is then fetched and read,
 * and the text found is drawn over the page by evaluated script. NATIVE graphics mode makes
 * bitmaps decode for real, so text recognition has pixels to work on.
 */
package com.norletia.pro.browser

import android.os.Looper
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageOcrTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Translate sheet › OCR: the page's image (stubs: raw.githubusercontent.com) is read by the ML Kit stand-in (tesseract). */
    @Test fun ocrReadsThePageImagesWords() {
        // What Android does at process start: ML Kit's manifest provider sets up MlKitContext.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.nxtpro.browser.mlkitinitprovider")
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication()).also { idle() }
        val engine = vm.webViews
        vm.navigateTo("https://bakery.example/"); idle()
        val wv = engine.peek(vm.activeTabId)!!
        vm.runImageOcrTranslate(); idle()
        // The page's image-collecting script answers through the bridge.
        val bridge = shadowOf(wv).getJavascriptInterface("NorletiaBridge") as NorletiaJsBridge
        // Each entry gives an index i, the image src and its language.
        bridge.ocrImages("""[{"i":0,"src":"https://raw.githubusercontent.com/example/samples/main/bakery-sign.png","lang":"en"}]""")
        val until = System.currentTimeMillis() + 30_000
        // Polls every 50 ms for up to 30 seconds, stopping as soon as ocrBusy drops.
        do { idle(); Thread.sleep(50) } while ((vm.state.value.ocrBusy) && System.currentTimeMillis() < until)
        val overlay = shadowOf(wv).lastEvaluatedJavascript.orEmpty()
        // The status message doubles as the failure text, so a miss shows what the path reported.
        assertTrue(vm.state.value.statusMessage, vm.state.value.statusMessage.startsWith("Translated text in 1 of 1 image(s)"))
        // Both phrases must appear in the last script evaluated on the WebView, which is the
        // overlay drawn on the page.
        assertTrue(overlay, "Fresh bread daily" in overlay && "Open every morning" in overlay)
    }
}
