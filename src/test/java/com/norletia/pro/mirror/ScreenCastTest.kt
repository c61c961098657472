/*
 * The first test covers the screen-share handshake: request() starts the capture prompt with
 * ScreenCast.REQ, and an OK result starts ScreenCastService with the base URL. A cancel sets the
 * denial status, and other request codes are not handled. The second test makes a real loopback
 * socket WifiLink.mouseSock, feeds touches to the pad view, and reads the JSON lines that arrive
 * at the other end.
 */
package com.norletia.pro.mirror

import android.app.Activity
import android.app.Application
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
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
class ScreenCastTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun sharingAsksForCaptureAndStartsTheServiceOrReportsADenial() {
        val act = Robolectric.buildActivity(MirrorActivity::class.java).setup().get()
        ScreenCast.request(act, "http://192.168.1.20:8787")
        val ask = shadowOf(act).nextStartedActivityForResult
        assertEquals(ScreenCast.REQ, ask.requestCode)
        // onResult returns true for its own request code, whether the result is OK or cancelled,
        // and false for any other code.
        assertTrue(ScreenCast.onResult(act, ScreenCast.REQ, Activity.RESULT_OK, android.content.Intent()))
        val svc = shadowOf(act).nextStartedService
        assertEquals(ScreenCastService::class.java.name, svc.component!!.className)
        assertEquals("http://192.168.1.20:8787", svc.getStringExtra("base"))
        assertTrue(ScreenCast.onResult(act, ScreenCast.REQ, Activity.RESULT_CANCELED, null))
        // The denial is reported through the shared ScreenCast.status text.
        assertEquals("Phone screen permission denied", ScreenCast.status)
        assertFalse(ScreenCast.onResult(act, 5, Activity.RESULT_OK, null))
    }

    @Test
    fun touchpadMovesAndClicksGoToThePcMouseChannel() {
        // Port 0 lets the system pick a free port; mouseSock is cleared at the end because it is
        // shared.
        ServerSocket(0).use { ss ->
            WifiLink.mouseSock = Socket("127.0.0.1", ss.localPort)
            val pc = ss.accept().apply { soTimeout = 5000 }
            val act = Robolectric.buildActivity(TouchpadActivity::class.java).setup().get()
            assertTrue(TouchpadActivity.open)
            // The pad is the second child of the LinearLayout at the root of the content view.
            val pad = ((act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)) as LinearLayout).getChildAt(1)
            fun ev(a: Int, x: Float, t: Long) = MotionEvent.obtain(0, t, a, x, 10f, 0).also { pad.dispatchTouchEvent(it) }
            // Down at x=10, a move to 40 and then up give one move of dx 30. The next down and up,
            // 50 ms apart and 1 pixel apart, are expected to count as a left click.
            ev(MotionEvent.ACTION_DOWN, 10f, 0); ev(MotionEvent.ACTION_MOVE, 40f, 50); ev(MotionEvent.ACTION_UP, 40f, 60)
            ev(MotionEvent.ACTION_DOWN, 40f, 1000); ev(MotionEvent.ACTION_UP, 41f, 1050)
            val lines = pc.getInputStream().bufferedReader()
            assertEquals("move" to 30, JSONObject(lines.readLine()).let { it.getString("t") to it.getInt("dx") })
            assertEquals("left", JSONObject(lines.readLine()).getString("b"))
            WifiLink.mouseSock?.close(); WifiLink.mouseSock = null
        }
    }
}
