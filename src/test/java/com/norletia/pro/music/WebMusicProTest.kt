package com.norletia.pro.music

import android.app.Application
import android.os.Looper
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import java.time.Duration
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
@Config(application = android.app.Application::class)
class WebMusicProTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun proLinksTheActiveTabSendsFxToItsPageAndUnlinksOnStop() {
        val hooks = Triple(WebMusicPro.evalJs, WebMusicPro.activeTab, WebMusicPro.overlayClock)
        val vm = BrowserViewModel(app).also { looper.idle() }
        val engine = vm.webViews
        vm.navigateTo("https://a.test/"); looper.idle()
        val wv = shadowOf(engine.peek(vm.activeTabId)!!)
        try {
            assertTrue(WebMusicPro.enterPro(app))
            assertEquals(vm.activeTabId, WebMusicPro.linkedTab())
            // A blob video answers the poll, so Pro runs its in-page Web Audio chain.
            looper.idleFor(Duration.ofMillis(150))
            wv.lastEvaluatedJavascriptCallback.onReceiveValue("{\"t\":0,\"p\":true,\"src\":\"blob:v\"}")
            looper.idle()
            wv.lastEvaluatedJavascriptCallback.onReceiveValue("\"on\"")
            assertEquals(WebMusicPro.Mode.WEBAUDIO, WebMusicPro.ui.value.mode)
            // Karaoke switched on reaches the page with the next tick.
            WebAudioFx.setKaraoke(true)
            looper.idleFor(Duration.ofMillis(300))
            wv.lastEvaluatedJavascriptCallback.onReceiveValue("{\"t\":500,\"p\":true}")
            // Task by task, so no later poll replaces the message before it is read.
            repeat(20) { if (!wv.lastEvaluatedJavascript.startsWith("window.__avFx&&window.__avFx('set',")) { if (looper.isIdle) looper.idleFor(Duration.ofMillis(20)) else looper.runOneTask() } }
            assertTrue(wv.lastEvaluatedJavascript.startsWith("window.__avFx&&window.__avFx('set',"))
            assertTrue(wv.lastEvaluatedJavascript.contains("\"karaoke\":true"))
            // The panel's stop ends the session and turns the page's chain off.
            WebMusicPro.sessionOff(); WebMusicPro.stop(app); looper.idle()
            assertEquals("", WebMusicPro.linkedTab())
            assertFalse(WebMusicPro.session.value)
            assertEquals("window.__avFx&&window.__avFx('off')", wv.lastEvaluatedJavascript)
        } finally {
            WebMusicPro.sessionOff(); WebMusicPro.stop(app); WebAudioFx.setKaraoke(false)
            WebMusicPro.evalJs = hooks.first; WebMusicPro.activeTab = hooks.second; WebMusicPro.overlayClock = hooks.third
        }
    }
}
