/*
 * Starts Tor through the app's service binding and checks that it reaches ready, passes the
 * circuit check, fetches a page for a Tor tab, and stops cleanly. It checks that MainActivity sets
 * the window's FLAG_SECURE while a Tor tab is open and clears it once Tor is turned off. It also
 * covers the pure Tor-tab rules: HTTPS upgrade, blocking of insecure loads, retry delays and the
 * SOCKS greeting.
 */
package com.norletia.pro.tor

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.view.WindowManager
import com.norletia.pro.MainActivity
import com.norletia.pro.browser.newTorTab
import com.norletia.pro.browser.turnOffTor
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.torproject.jni.TorService

// NorletiaProApp still waits in src/pending: a plain Application until it compiles.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TorTest {

    @Test
    fun torStartsAndReachesReadyThroughTheService() {
        val app = RuntimeEnvironment.getApplication()
        // What Android does on bindService: the service is created and hands out its binder.
        val svc = Robolectric.setupService(TorService::class.java)
        // From here on, binding to the TorService component receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TorService::class.java), svc.onBind(Intent()))
        try {
            Tor.start(app)
            // Runs whatever Tor.start posted to the main looper before the wait.
            shadowOf(Looper.getMainLooper()).idle()
            val st = Tor.awaitReady(10_000)
            assertTrue(st.ready)
            assertEquals(100, st.progress)
            assertTrue(st.socksPort > 0)
            // TorKit reads back the same port that Tor reported.
            assertEquals(st.socksPort, TorKit.readPort(app, 0))
            // The circuit check (stubs: check.torproject.org) asked through the SOCKS port finds Tor; asked directly, not.
            val until = System.currentTimeMillis() + 10_000
            // Polls every 50 ms for up to 10 seconds, and the assertion prints the status if
            // verification never arrived.
            while (!Tor.status.value.verified && System.currentTimeMillis() < until) Thread.sleep(50)
            assertTrue(Tor.status.value.toString(), Tor.status.value.verified)
            // A plain request that does not go through the SOCKS port is expected to report IsTor
            // false.
            assertTrue(java.net.URL("https://check.torproject.org/api/ip").readText().contains("\"IsTor\":false"))
            // A Tor tab's page request goes out through the SOCKS port.
            val page = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("https://iptv-org.github.io/api/countries.json")
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // fetch may return null, but here a 200 response whose body is a JSON array is
            // expected.
            val r = TorFetch.fetch(page, "Mozilla/5.0")!!
            assertEquals(200, r.statusCode)
            assertTrue(r.data.bufferedReader().readText().startsWith("["))
            assertTrue(Tor.newIdentity())
        } finally {
            // Stops Tor and destroys the service even if an assertion failed.
            Tor.stop()
            svc.onDestroy()
        }
        // Once stopped, Tor is not running and newIdentity returns false.
        assertFalse(Tor.status.value.running || Tor.newIdentity())
    }

    @Test
    fun aTorTabKeepsScreenshotsOffTheWindow() {
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // True while the FLAG_SECURE bit is set in the window's flags.
        val secure = { a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        a.browserVm.newTorTab()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(secure())
        a.browserVm.turnOffTor()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(secure())
    }

    @Test
    fun torTabRules() {
        // Plain http is upgraded to https except on .onion hosts, and in the same way only
        // non-onion http loads are blocked.
        assertEquals("https://news.example/a", Tor.httpsOnly("http://news.example/a"))
        assertEquals("http://abcdefgh.onion/", Tor.httpsOnly("http://abcdefgh.onion/"))
        assertTrue(Tor.blocksInsecure("http://cdn.example/x.js"))
        assertFalse(Tor.blocksInsecure("http://abcdefgh.onion/x.js"))
        assertTrue(Tor.retryDelays(true).size > Tor.retryDelays(false).size)
        // In a SOCKS5 greeting reply the first byte is the version, 5, and the second is the
        // chosen method. A method of 0 is accepted, and 0xFF means no method was acceptable.
        assertTrue(TorBrowserActivity.socksGreetingOk(byteArrayOf(5, 0)))
        assertFalse(TorBrowserActivity.socksGreetingOk(byteArrayOf(5, 0xFF.toByte())))
    }
}
