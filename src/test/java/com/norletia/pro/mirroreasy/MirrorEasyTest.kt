/*
 * Robolectric tests for MirrorEasy. Opening it from the menu launches MirrorEasyActivity, and a
 * saved way reads back through lastWay. Starting Wi-Fi prepares WifiLink and opens
 * WifiOtpActivity. state() turns a way plus session values into a live flag, a title and a start
 * label.
 */
package com.norletia.pro.mirroreasy

import android.app.Application
import com.norletia.pro.mirror.WifiLink
import com.norletia.pro.mirror.WifiOtpActivity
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
@Config(application = Application::class)
class MirrorEasyTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun menuOpensTheScreenAndWifiStartMintsAPinForThePc() {
        MirrorEasy.open(ctx)
        assertEquals(MirrorEasyActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
        val act = Robolectric.buildActivity(MirrorEasyActivity::class.java).setup().get()
        MirrorEasy.saveWay(act, MirrorEasy.Way.WIFI)
        assertEquals(MirrorEasy.Way.WIFI, MirrorEasy.lastWay(act))
        MirrorEasy.start(act, MirrorEasy.Way.WIFI)
        assertEquals("mirror", WifiLink.want)
        assertTrue(WifiLink.pending())
        assertEquals(WifiOtpActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // WifiLink.want is static and outlasts this test, so it is set again here once the checks
        // are done.
        WifiLink.setWant(ctx, "")
    }

    @Test
    fun stateFollowsTheWayAndTheLiveSession() {
        // Arguments go way, a Boolean, a status text, a second Boolean and a name. USB with the
        // second Boolean true is live, and its title is built from the name, so "Desk" gives "Live
        // on Desk".
        val usb = MirrorEasy.state(MirrorEasy.Way.USB, false, "running", true, "Desk")
        assertTrue(usb.live)
        assertEquals("Live on Desk", usb.title)
        // With the second Boolean true, the USB label is Stop even when the status text is empty.
        assertEquals("Stop", MirrorEasy.state(MirrorEasy.Way.USB, false, "", true, "").startLabel)
        // For Wi-Fi, a "running" status with the second Boolean false is not live, so the status
        // text alone does not decide it.
        assertFalse(MirrorEasy.state(MirrorEasy.Way.WIFI, false, "running", false, "").live)
        assertEquals("Start Wi-Fi", MirrorEasy.state(MirrorEasy.Way.WIFI, false, "", false, "").startLabel)
    }
}
