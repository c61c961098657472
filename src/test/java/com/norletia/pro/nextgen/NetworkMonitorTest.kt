/*
 * Starts NetworkMonitor and drives the callbacks registered on Robolectric's ConnectivityManager
 * shadow. The test expects online to be true after start, false after onLost, and true again after
 * onAvailable.
 */
package com.norletia.pro.nextgen

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkMonitorTest {
    @Test fun followsTheDefaultNetwork() {
        val ctx = RuntimeEnvironment.getApplication()
        NetworkMonitor.start(ctx)
        assertTrue(NetworkMonitor.online.value)
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork!!
        val shadow = shadowOf(cm)
        // The active network info is cleared before onLost, so the shadow reports no connection in
        // agreement with the callback.
        shadow.setActiveNetworkInfo(null)
        // Every callback the shadow holds gets the event, so the test does not depend on how
        // NetworkMonitor registered itself.
        shadow.networkCallbacks.forEach { it.onLost(net) }
        assertFalse(NetworkMonitor.online.value)
        shadow.networkCallbacks.forEach { it.onAvailable(net) }
        assertTrue(NetworkMonitor.online.value)
    }
}
