/*
 * Checks that losing the network does not raise the offline sheet at once. After a lost-network
 * callback, NetWatch.popout stays false until the main looper's time is advanced; only then is the
 * sheet shown and online cleared.
 */
package com.norletia.pro.offline

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetWatchTest {
    @Test fun lostConnectionPopsTheSheetAfterTheRecheck() {
        val ctx = RuntimeEnvironment.getApplication()
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        NetWatch.start(ctx)
        // Starts from online, so the lost callback is a change from online to offline.
        NetWatch.online = true
        // With no active network info, the later recheck finds the device offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertFalse(NetWatch.popout)
        // 1600 ms of virtual main-looper time lets the delayed recheck run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(NetWatch.popout && !NetWatch.online)
    }
}
