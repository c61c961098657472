package com.norletia.pro.settings

import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norletia.pro.home.HomeLayoutPicker
import com.norletia.pro.home.HomeLayouts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsHubTest {
    private val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The automatic default-browser ask opens the system choice once, then waits 3 days. */
    @Test fun defaultBrowserAutoAskEveryThreeDays() {
        act.setContent { DefaultBrowser.AutoAsk(true) }
        idle()
        Thread.sleep(1_600) // the ask waits out its 1.5 s grace period on the coroutine timer
        idle(100)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(act).nextStartedActivity.action)
        val last = act.getSharedPreferences("nxt_defbrowser", Context.MODE_PRIVATE).getLong("last", 0L)
        assertTrue(last > 0L)
        assertFalse(DefaultBrowser.shouldAsk(false, last, last + DefaultBrowser.EVERY_MS - 1))
        assertTrue(DefaultBrowser.shouldAsk(false, last, last + DefaultBrowser.EVERY_MS))
    }

    /** Settings › Home layout: picking a layout makes it the Home screen's layout and keeps it. */
    @Test fun homeLayoutPickerSelectsAndPersists() {
        var closed = false
        act.setContent { HomeLayoutPicker { closed = true } }
        idle()
        UiProbe.click(ShadowDialog.getLatestDialog().window!!.decorView, "Zen")
        assertEquals("zen", HomeLayouts.current.id)
        assertTrue(closed)
        HomeLayouts.load(act)
        assertEquals("zen", HomeLayouts.current.id)
    }
}
