/*
 * Covers the diagnostics pieces. CrashReporter records are written, picked up by collectOnLaunch
 * as a pending banner, and sent out by share. The file also checks StartupGuard verdicts, the
 * banner filter, DebugLog sharing, BatteryHelp's dialog and NavTiming's slow-hook file. The first
 * test relies on its call order: install, write, collect, share, then collect again to confirm the
 * shared report no longer shows.
 */
package com.norletia.pro.diagnostics

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashReporterTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun crashRecordIsCollectedOnNextLaunchAndShared() {
        CrashReporter.install(ctx)
        // Two records of different kinds are written before collection, so the test also shows
        // which one becomes pending.
        CrashReporter.write(ctx, "CRASH", "Uncaught exception on thread 'main'", "java.lang.IllegalStateException: boom")
        CrashReporter.write(ctx, "BG", "Background task failed", "x")
        CrashReporter.collectOnLaunch(ctx)
        // pending holds the collected record's file. Its crash- name prefix shows that the CRASH
        // record was picked over the BG one.
        assertTrue(CrashReporter.pending.value!!.name.startsWith("crash-"))
        CrashReporter.share(ctx)
        // share starts a chooser, and the intent wrapped in its EXTRA_INTENT carries the report
        // text with the exception message.
        val chooser = shadowOf(ctx).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom"))
        // Shared means dismissed: the same report raises no banner on the next launch.
        CrashReporter.collectOnLaunch(ctx)
        assertNull(CrashReporter.pending.value)
    }

    @Test
    fun startupVerdictAndBannerRules() {
        // Pins decide's Verdict for two input combinations, so any change to its rules shows up
        // here.
        assertEquals(StartupGuard.Verdict(2, true, true), StartupGuard.decide(true, 1, false, false))
        assertEquals(StartupGuard.Verdict(0, false, true), StartupGuard.decide(false, 3, true, false))
        // A low-memory kill never raises the banner. A renderer record raises it only when its
        // status is CRASHED, not when the renderer was killed.
        assertFalse(CrashReporter.showsBanner("low_memory_kill-1.txt", null))
        assertFalse(CrashReporter.showsBanner("renderer-1.txt", "gone (killed)"))
        assertTrue(CrashReporter.showsBanner("renderer-1.txt", "CRASHED"))
    }

    /** Settings' "Send debug log" shares the recorded errors; battery help opens the optimisation list; slow hooks land in the timing file. */
    @Test
    fun debugLogBatteryHelpAndNavTiming() {
        // Seeds the error log whose content DebugLog.share places under its recorded errors
        // section.
        File(ctx.filesDir, "norletia_errors.log").writeText("E renderer gone\n")
        DebugLog.share(ctx)
        // share builds its text off the main thread, so the test idles the looper and waits up to
        // about three seconds for the chooser to start.
        run { repeat(300) { if (shadowOf(ctx).peekNextStartedActivity() != null) return@run; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        val log = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(log.startsWith("NxT PrO 1.0 (34)") && log.contains("--- recorded errors ---\nE renderer gone"))
        // For the arguments 4, 0 and 5000 the next tap count is 1, not 5.
        assertEquals(1, DebugLog.nextTaps(4, 0L, 5_000L))

        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        BatteryHelp.show(act)
        // Pressing the dialog's positive button opens the system battery optimisation settings
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(act).nextStartedActivity.action)

        NavTiming.init(ctx)
        // This 80 ms hook is expected in the file with its #top fragment stripped from the URL.
        NavTiming.slowHook("intercept", "https://a.example/#top", 80)
        // The 10 ms call leaves no line: the final check requires the 80 ms entry to remain the
        // last line.
        NavTiming.slowHook("intercept", "https://b.example/", 10)
        // The timing file is written in the background, so the test polls it for up to one second.
        run { repeat(100) { if (NavTiming.read(ctx).isNotEmpty()) return@run; Thread.sleep(10) } }
        assertTrue(NavTiming.read(ctx).trim().endsWith("SLOW intercept 80ms https://a.example/"))
    }
}
