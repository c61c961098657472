/*
 * Exercises, from a JVM test, the network and media libraries the app uses. An anonymous Firebase
 * sign-in supplies an ID token for calls to the Firestore REST documents path. One call goes
 * through SHttp, and one through OkHttp over the SOCKS port of a TorService that Robolectric
 * creates. FFmpegKit generates two short inputs and muxes them with the arguments MuxPlan builds,
 * while reporting progress, and FFprobeKit reads back the duration of the result.
 */
package com.norletia.pro.stubs

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryPurchasesParams
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.norletia.pro.media.MuxPlan
import com.norletia.pro.search.engine.ProviderHttpException
import com.norletia.pro.search.engine.SHttp
import com.norletia.pro.tor.OnionGuard
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.torproject.jni.TorService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandInsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val docs = "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents"

    private fun idToken(): String {
        // Reuses a FirebaseApp already set up in this process, because initializing the default
        // app twice throws.
        val app = FirebaseApp.getApps(ctx).firstOrNull() ?: FirebaseApp.initializeApp(ctx,
            FirebaseOptions.Builder().setApiKey("test-key").setApplicationId("1:1:android:1").setProjectId("your-project-id").build())
        // Blocks on the sign-in and token tasks, and getIdToken(false) takes the current token
        // without forcing a refresh.
        return runBlocking { FirebaseAuth.getInstance(app).signInAnonymously().await().user!!.getIdToken(false).await().token!! }
    }

    @Test
    fun licenceServerRefusesOverHttpsThroughSHttp() {
        val code = try {
            // A success would give 200, and an HTTP error from SHttp gives its status code, which
            // must be 403. useCache = false keeps a cached answer from standing in for the
            // request.
            SHttp.get("$docs/subscriptions/device", mapOf("Authorization" to "Bearer ${idToken()}"), useCache = false); 200
        } catch (e: ProviderHttpException) { e.code }
        assertEquals(403, code)
    }

    @Test
    fun torStandInIsReadyAndCarriesOkHttpOverHttps() {
        // Robolectric creates the service, and the binder from onBind leads to the TorService
        // instance.
        val tor = (Robolectric.buildService(TorService::class.java).create().get().onBind(Intent()) as TorService.LocalBinder).service
        assertEquals(100, tor.bootstrapProgress)
        // Connections go through Tor's SOCKS port, and host names are resolved through
        // OnionGuard.remoteDns.
        val client = OkHttpClient.Builder().socketFactory(OnionGuard.IsolatingFactory(tor.socksPort)).dns(OnionGuard.remoteDns).build()
        val r = client.newCall(Request.Builder().url("$docs/config/none").header("Authorization", "Bearer ${idToken()}").build()).execute()
        // use closes the response. A missing document is expected to answer 404 with NOT_FOUND in
        // its body.
        r.use { assertEquals(404, it.code); assertTrue(it.body!!.string().contains("NOT_FOUND")) }
    }

    @Test
    fun ffmpegStandInMuxesAPlayableFile() {
        val dir = File(ctx.cacheDir, "mux").apply { mkdirs() }
        val v = File(dir, "v.mp4").path; val a = File(dir, "a.m4a").path; val out = File(dir, "out.mp4")
        // The lavfi inputs generate a 2-second 64x48 test pattern and a 2-second sine tone encoded
        // as AAC.
        assertTrue(ReturnCode.isSuccess(FFmpegKit.executeWithArguments(arrayOf("-y", "-f", "lavfi", "-i", "testsrc=d=2:s=64x48", v)).returnCode))
        assertTrue(ReturnCode.isSuccess(FFmpegKit.executeWithArguments(arrayOf("-y", "-f", "lavfi", "-i", "sine=d=2", "-c:a", "aac", a)).returnCode))
        val done = CountDownLatch(1)
        var progressed = false
        // The completion callback releases the latch and log lines are ignored. Any statistics
        // update that MuxPlan.percent turns into 0 or more, against the 2,000 ms length, marks
        // progress.
        val s = FFmpegKit.executeWithArgumentsAsync(MuxPlan.ffmpegArgs(listOf(MuxPlan.Input(v), MuxPlan.Input(a)), out.path),
            { done.countDown() }, {}, { st -> if (MuxPlan.percent(st.time, 2000) >= 0) progressed = true })
        // Waits at most 30 seconds for the mux to finish.
        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertTrue(ReturnCode.isSuccess(s.returnCode) && progressed)
        // The output's duration must be 2 seconds, within 0.1.
        assertEquals(2.0, FFprobeKit.getMediaInformation(out.path).mediaInformation!!.duration!!.toDouble(), 0.1)
    }
}
