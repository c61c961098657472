/*
 * Sends a screen-off broadcast through ScreenOffReceiver and checks three things: AutoSleep goes
 * to sleep, it reports SCREEN_OFF through its onSleep hook, and touch wakes it.
 */
package com.norletia.pro.keepalive

import android.app.Application
import android.content.Intent
import com.norletia.pro.ScreenOffReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoSleepTest {
    @Test
    fun screenOffPutsTheAppToSleepAndInputWakesIt() {
        var slept: AutoSleep.Why? = null
        // onSleep is a shared hook; this lambda records the reason it was given.
        AutoSleep.onSleep = { slept = it }
        ScreenOffReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent(Intent.ACTION_SCREEN_OFF))
        assertTrue(AutoSleep.asleep)
        assertEquals(AutoSleep.Why.SCREEN_OFF, slept)
        AutoSleep.touch()
        assertFalse(AutoSleep.asleep)
    }
}
