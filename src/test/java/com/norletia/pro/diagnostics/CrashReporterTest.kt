package com.norletia.pro.diagnostics

import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashReporterTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun crashRecordIsCollectedOnNextLaunchAndShared() {
        CrashReporter.install(ctx)
        CrashReporter.write(ctx, "CRASH", "Uncaught exception on thread 'main'", "java.lang.IllegalStateException: boom")
        CrashReporter.write(ctx, "BG", "Background task failed", "x")
        CrashReporter.collectOnLaunch(ctx)
        assertTrue(CrashReporter.pending.value!!.name.startsWith("crash-"))
        CrashReporter.share(ctx)
        val chooser = shadowOf(ctx).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom"))
        // Shared means dismissed: the same report raises no banner on the next launch.
        CrashReporter.collectOnLaunch(ctx)
        assertNull(CrashReporter.pending.value)
    }

    @Test
    fun startupVerdictAndBannerRules() {
        assertEquals(StartupGuard.Verdict(2, true, true), StartupGuard.decide(true, 1, false, false))
        assertEquals(StartupGuard.Verdict(0, false, true), StartupGuard.decide(false, 3, true, false))
        assertFalse(CrashReporter.showsBanner("low_memory_kill-1.txt", null))
        assertFalse(CrashReporter.showsBanner("renderer-1.txt", "gone (killed)"))
        assertTrue(CrashReporter.showsBanner("renderer-1.txt", "CRASHED"))
    }
}
