/*
 * Drives the lens flow through BrowserViewModel. Picking opens the lens chat only after an image
 * has been long-pressed. The reverse search opens one new tab on a lens URL carrying the encoded
 * image address, and a question is answered with a fixed notice. That reply arrives later, so the
 * test idles the main looper until both messages exist.
 */
package com.norletia.pro.lens

import android.app.Application
import android.os.Looper
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.askLensAbout
import com.norletia.pro.browser.closeLens
import com.norletia.pro.browser.lensReverseSearch
import com.norletia.pro.browser.pickLensImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LensTest {
    /** Lens takes the long-pressed image, opens a reverse image search, and keeps the question with
     *  the engine's reply (AI answers are removed, so its notice). */
    @Test fun pickSearchAndAsk() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        vm.pickLensImage()
        // With no image long-pressed yet, picking leaves the chat closed.
        assertFalse(vm.state.value.lensChatOpen)
        // The long press records the image URL and the page for the active tab, and pickLensImage
        // then uses them.
        vm.onImageLongPress(vm.activeTabId, "https://img.example/cat.jpg", "https://a.example/")
        vm.pickLensImage()
        assertTrue(vm.state.value.lensChatOpen)
        val tabs = vm.state.value.tabs.size
        vm.lensReverseSearch()
        // The reverse search adds exactly one tab, and the current tab's URL is then the lens
        // search.
        assertEquals(tabs + 1, vm.state.value.tabs.size)
        assertTrue(vm.state.value.tab.url.startsWith("https://lens.google.com/uploadbyurl?url=https%3A%2F%2Fimg.example"))
        vm.askLensAbout("What is it?")
        val until = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds without sleeping, idling the looper on each round.
        while (vm.state.value.lensMessages.size < 2 && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
        // Each message is a pair of a from-user flag and its text.
        assertEquals(listOf(true to "What is it?", false to "AI features are removed from NxT PrO."), vm.state.value.lensMessages)
        vm.closeLens()
        assertFalse(vm.state.value.lensChatOpen)
    }
}
