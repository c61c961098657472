/*
 * Exercises an AviAndo session from two sides: the activity's buttons that start and stop it, and
 * the answer entry point through which the PC polls and reports its state. Session state lives in
 * AviAndo's shared fields (sessionActive, pcName, closedByPc), so each test reads them directly
 * after a click or an answer call. The first test also reads the state over a real loopback socket
 * on AviAndoProtocol.PORT and checks the session notification. The second feeds a launcher app
 * through the package manager shadow and walks the PC's running and ended reports.
 */
package com.norletia.pro.aviando

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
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
class AviAndoTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun onButtonAsksThePcAndShowsTheNotificationStopEndsIt() {
        val act = Robolectric.buildActivity(AviAndoActivity::class.java).setup().get()
        // The casts assume the layout content › ScrollView › LinearLayout, with the buttons as
        // direct children of that column.
        val col = (act.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        val buttons = (0 until col.childCount).map { col.getChildAt(it) }.filterIsInstance<Button>()
        // Buttons are picked by the leading symbol of their label.
        buttons.first { it.text.startsWith("🔌") }.performClick()
        assertTrue(AviAndo.sessionActive)
        // the PC polls through adb forward on the loopback port
        val st0 = java.net.URL("http://127.0.0.1:${AviAndoProtocol.PORT}/state").openStream().bufferedReader().readText()
        assertEquals("connect", JSONObject(st0).getString("want"))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // single() fails unless exactly one notification is posted.
        assertEquals("AviAndo", nm.allNotifications.single().extras.getString("android.title"))
        buttons.first { it.text.startsWith("■") }.performClick()
        assertFalse(AviAndo.sessionActive)
        // After stop, the state is read through answer directly, without the socket; "want" turns
        // to "stop".
        val st = JSONObject(AviAndo.answer("/state", emptyMap()))
        assertEquals("stop", st.getString("want"))
        assertTrue(st.getBoolean("v3"))
    }

    @Test
    fun pcClosingTheSessionEndsItAndAppsComeFromTheLauncher() {
        AviAndo.init(ctx)
        val ri = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.notes"; name = "org.example.notes.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.notes" }
            }
            nonLocalizedLabel = "Notes"
        }
        // The shadow package manager now returns this entry for the launcher MAIN query, which
        // both apps(ctx) and the /apps answer read.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri)
        assertTrue(AviAndo.answer("/apps", emptyMap()).startsWith("{\"app\":\"aviando\",\"apps\":["))
        assertTrue("Notes" in AviAndo.apps(ctx).map { it.label })
        AviAndo.requestConnect(ctx)
        var closed = false
        AviAndo.onClosedByPc = { closed = true }
        // A running report carries the PC's name, which is kept in pcName.
        AviAndo.answer("/state", mapOf("st" to "running", "name" to "Desk"))
        assertEquals("Desk", AviAndo.pcName)
        // An "ended" report with an empty "by" counts as a close by the PC.
        AviAndo.answer("/state", mapOf("st" to "ended", "by" to ""))
        // Idling runs anything the end report posted to the main looper before the callback flag
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(closed && AviAndo.closedByPc)
        assertFalse(AviAndo.sessionActive)
    }
}
