package com.norletia.pro.music

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import com.norletia.pro.settings.UiProbe
import com.norletia.pro.ui.navigation.NorletiaNavHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebMusicProTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Lets the screen recompose and lays it out (Robolectric draws no frames). */
    private fun settle(v: android.view.View) {
        looper.idleFor(Duration.ofMillis(50))
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        looper.idleFor(Duration.ofMillis(50))
        fun lay(v: android.view.View) { if (v is androidx.compose.ui.platform.ViewRootForTest) v.measureAndLayoutForTest(); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }
        lay(v)
    }

    /** Through the tab's Music Pro pill (in the nav host): ⋯ opens the panel, its Karaoke reaches the page, OFF unlinks. */
    @Test
    fun proLinksTheActiveTabSendsFxToItsPageAndUnlinksOnStop() {
        val hooks = Triple(WebMusicPro.evalJs, WebMusicPro.activeTab, WebMusicPro.overlayClock)
        val vm = BrowserViewModel(app).also { looper.idle() }
        val engine = vm.webViews
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { NorletiaNavHost(vm) }
        val root = act.window.decorView
        vm.navigateTo("https://a.test/"); vm.onPageStarted(vm.activeTabId, "https://a.test/"); looper.idle()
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
            // The pill's ⋯ opens the panel; its Karaoke reaches the page with the next tick.
            settle(root); UiProbe.click(root, "⋯")
            settle(root); UiProbe.click(root, "Karaoke")
            assertTrue(WebAudioFx.extras.value.karaoke)
            looper.idleFor(Duration.ofMillis(300))
            wv.lastEvaluatedJavascriptCallback.onReceiveValue("{\"t\":500,\"p\":true}")
            // Task by task, so no later poll replaces the message before it is read.
            repeat(20) { if (!wv.lastEvaluatedJavascript.startsWith("window.__avFx&&window.__avFx('set',")) { if (looper.isIdle) looper.idleFor(Duration.ofMillis(20)) else looper.runOneTask() } }
            assertTrue(wv.lastEvaluatedJavascript.startsWith("window.__avFx&&window.__avFx('set',"))
            assertTrue(wv.lastEvaluatedJavascript.contains("\"karaoke\":true"))
            // The pill's OFF ends the session and turns the page's chain off.
            settle(root); UiProbe.click(root, "OFF")
            assertEquals("", WebMusicPro.linkedTab())
            assertFalse(WebMusicPro.session.value)
            assertEquals("window.__avFx&&window.__avFx('off')", wv.lastEvaluatedJavascript)
        } finally {
            WebMusicPro.sessionOff(); WebMusicPro.stop(app); WebAudioFx.setKaraoke(false)
            WebMusicPro.evalJs = hooks.first; WebMusicPro.activeTab = hooks.second; WebMusicPro.overlayClock = hooks.third
        }
    }
}
