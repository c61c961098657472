package com.norletia.pro.keepalive

import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.norletia.pro.FromStart
import com.norletia.pro.smart.HabitFlow
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoSleepStartTest {
    /** Going to the background pauses the page and coming back wakes it; IDLE_MS without input puts it to sleep again. */
    @Test fun backgroundAndIdleSleepThePageAndReturnWakesIt() {
        val app = FromStart().home()
        app.go("https://shop.example/")
        val page = shadowOf(app.page())
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(app.activity)
        assertTrue(AutoSleep.asleep && page.wasOnPauseCalled() && !page.wasOnResumeCalled())
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(app.activity)
        assertTrue(!AutoSleep.asleep && page.wasOnResumeCalled() && !HabitFlow.asleep)
        // Robolectric moves only the looper's clock, so the wall clock's IDLE_MS is set back by hand.
        AutoSleep.lastInput -= AutoSleep.IDLE_MS + 1
        ShadowSystemClock.advanceBy(Duration.ofMillis(AutoSleep.IDLE_MS + 1)); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AutoSleep.asleep && HabitFlow.asleep)
    }
}
