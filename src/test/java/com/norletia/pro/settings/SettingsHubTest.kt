/*
 * Checks two settings features in a Robolectric activity. One is DefaultBrowser: its status, the
 * intent its request starts, and the throttling of the automatic ask. The other is the Home layout
 * picker dialog, clicked through UiProbe, whose choice is expected to survive a reload of
 * HomeLayouts.
 */
package com.norletia.pro.settings

import android.app.Application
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
    /**
     * Runs the main looper for ms of virtual time; the default 0 runs only the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Default browser: not yet default, the request opens the system choice; the automatic ask waits 3 days between asks. */
    @Test fun defaultBrowserStatusRequestAndThrottle() {
        assertFalse(DefaultBrowser.isDefault(act))
        DefaultBrowser.request(act)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(act).nextStartedActivity.action)
        // With the first argument false, two times EVERY_MS minus 1 ms apart are refused and
        // exactly EVERY_MS apart are allowed. With the first argument true, the ask is refused.
        assertTrue(DefaultBrowser.shouldAsk(false, 0L, 5L))
        assertFalse(DefaultBrowser.shouldAsk(false, 1_000L, 1_000L + DefaultBrowser.EVERY_MS - 1))
        assertTrue(DefaultBrowser.shouldAsk(false, 1_000L, 1_000L + DefaultBrowser.EVERY_MS))
        assertFalse(DefaultBrowser.shouldAsk(true, 0L, 5L))
    }

    /** Settings › Home layout: picking a layout makes it the Home screen's layout and keeps it. */
    @Test fun homeLayoutPickerSelectsAndPersists() {
        var closed = false
        act.setContent { HomeLayoutPicker { closed = true } }
        idle()
        // The picker opens as a dialog, so the click is looked for in the latest dialog's window
        // rather than the activity's.
        UiProbe.click(ShadowDialog.getLatestDialog().window!!.decorView, "Zen")
        assertEquals("zen", HomeLayouts.current.id)
        assertTrue(closed)
        // Reloading from storage is expected to give back the same id, which shows the pick was
        // persisted.
        HomeLayouts.load(act)
        assertEquals("zen", HomeLayouts.current.id)
    }
}
