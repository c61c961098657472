package com.norletia.pro.browser

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import com.norletia.pro.media.MediaDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrowserWebViewsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun pageCommandsReachTheTabsWebViewAndTheLruKeepsTheLiveLimit() {
        val vm = BrowserViewModel(app).also { idle() }
        val engine = vm.webViews
        vm.navigateTo("https://a.test/")
        idle()
        val wv = engine.peek(vm.activeTabId)!!
        assertEquals("https://a.test/", shadowOf(wv).lastLoadedUrl)
        vm.setTextZoom(150)
        idle()
        assertEquals(150, wv.settings.textZoom)
        repeat(4) { vm.newTab("https://t$it.test/"); idle() }
        assertTrue(engine.liveTabIds().size <= 3)
    }

    @Test
    fun bridgeCopyNeedsATapOnThePage() {
        val vm = BrowserViewModel(app).also { idle() }
        var touched = false
        val bridge = NorletiaJsBridge(vm, MediaDetector(), vm.activeTabId, null) { touched }
        val cm = app.getSystemService(ClipboardManager::class.java)!!
        bridge.copyText("no tap")
        idle()
        assertNull(cm.primaryClip)
        touched = true
        bridge.copyText("hello")
        idle()
        assertEquals("hello", cm.primaryClip!!.getItemAt(0).text.toString())
    }
}
