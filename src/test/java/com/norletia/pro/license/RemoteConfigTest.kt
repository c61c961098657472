package com.norletia.pro.license

import android.app.Application
import java.io.File
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConfigTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun versionGateAndForcedNoticeComeFromTheAdminConfig() {
        // The admin's documents on the Firestore stand-in, for this test only.
        val dir = File(System.getProperty("stubs.data") ?: "stubs/data", "firestore/config").apply { mkdirs() }
        val app = File(dir, "app.json"); val notices = File(dir, "notices.json")
        // The notice id's key was blanked in the first commit, so the admin writes it under "".
        val item = JSONObject().put("", "n1").put("title", "Service notice").put("body", "Read me").put("force", true)
        app.writeText(JSONObject().put("minVersion", JSONObject().put("stringValue", "40")).toString())
        notices.writeText(JSONObject().put("items", JSONObject().put("stringValue", JSONArray().put(item).toString())).toString())
        try {
            // Firebase tasks finish on the main looper, so it keeps running while the load waits.
            val load = CoroutineScope(Dispatchers.IO).async { HomeBanner.load(ctx, force = true) }
            val end = System.currentTimeMillis() + 30_000
            while (!load.isCompleted && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        } finally { app.delete(); notices.delete() }
        assertEquals("A new version of NxT PrO is available on Google Play.", HomeBanner.blockMsg)
        assertEquals("Service notice" to true, Remote.notice?.title to Remote.notice?.force)
    }
}
