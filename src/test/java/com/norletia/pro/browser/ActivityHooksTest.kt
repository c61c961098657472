/*
 * Starts the browser MainActivity and checks two of its hooks. A screen-off broadcast puts
 * AutoSleep to sleep and pauses the active tab's WebView until a touch resumes it. A complete
 * memory trim leaves only the active tab's WebView live.
 */
package com.norletia.pro.browser

import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import com.norletia.pro.MainActivity
import com.norletia.pro.StartApp
import com.norletia.pro.keepalive.AutoSleep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityHooksTest {
    /** The activity registers the screen-off receiver at run time (sleep pauses idle pages until
     * the next touch) and hands memory trims to the tab engine. */
    @Test fun screenOffSleepsAndMemoryTrimDropsIdleWebViews() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle(1)
        val vm = activity.browserVm
        // Each new tab is settled in turn, so more than one WebView is live before the trim; the
        // check below needs that.
        repeat(3) { vm.newTab("https://t$it.test/"); StartApp.settle(1) }
        assertTrue(vm.webViews.liveTabIds().size > 1)
        // The shadow is taken before screen-off, so the pause and resume calls on the active page
        // can be checked.
        val page = shadowOf(vm.webViews.peek(vm.activeTabId)!!)
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The receiver is registered at run time, and idling delivers the broadcast to it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AutoSleep.asleep && page.wasOnPauseCalled() && !page.wasOnResumeCalled())
        // A single ACTION_DOWN at (5, 5) is enough to wake the pages.
        activity.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertTrue(!AutoSleep.asleep && page.wasOnResumeCalled())
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        // After the trim only the active tab's id remains live.
        assertEquals(setOf(vm.activeTabId), vm.webViews.liveTabIds())
    }
}
