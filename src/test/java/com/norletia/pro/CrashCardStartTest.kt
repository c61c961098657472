/*
 * Drives the app through FromStart, fakes a renderer crash by calling the page's WebViewClient
 * directly, and records an app crash with CrashReporter.write before calling collectOnLaunch. The
 * crash files under CrashReporter.dir and the norletia_crash preferences outlive the test, so
 * leave wipes both afterwards.
 */
package com.norletia.pro

import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import com.norletia.pro.diagnostics.CrashReporter
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** From the start: a page's crashed renderer, then a crash report found at launch, each show the crash card. */
@RunWith(RobolectricTestRunner::class)
class CrashCardStartTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun leave() {
        // commit rather than apply, so the clear is written before the next test runs.
        ctx.getSharedPreferences("norletia_crash", 0).edit().clear().commit()
        CrashReporter.dir(ctx).deleteRecursively()
    }

    @Test fun crashesShowTheCardWithShareAndDismiss() {
        val app = FromStart().home()
        assertNull(app.find("Dismiss"))
        app.go("https://a.example/")
        // The detail reports didCrash true, the case the "renderer CRASHED" text asserted below
        // describes.
        val crashed = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        app.page().webViewClient.onRenderProcessGone(app.page(), crashed)
        app.until { app.find("⚠ A heavy page crashed the page engine — recovered") != null }
        // starts catches the chooser that the Share tap fires; the shared Intent sits inside it as
        // EXTRA_INTENT, and its EXTRA_TEXT names the page's host.
        val sent = app.starts({ it.action == Intent.ACTION_CHOOSER }) { app.tap("Share") }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("WebView renderer CRASHED on a.example"))
        // With no Dismiss on screen, the renderer card is gone once shared.
        assertNull(app.find("Dismiss"))

        // A launch after a recorded crash shows its card; Dismiss hides it, also on the next launch.
        CrashReporter.write(ctx, "CRASH", "Uncaught exception on thread 'main'", "boom")
        // collectOnLaunch is called by hand as a launch would, then settle lets the card compose.
        CrashReporter.collectOnLaunch(ctx); app.settle()
        assertNotNull(app.find("⚠ App crashed last time"))
        app.tap("Dismiss")
        assertNull(app.find("⚠ App crashed last time"))
        // A second collect after Dismiss must not bring the card back.
        CrashReporter.collectOnLaunch(ctx); app.settle()
        assertNull(app.find("⚠ App crashed last time"))
    }
}
