/*
 * Checks when the intro appears. Only a plain launch that is not restoring state shows it, and
 * only with the in-process flag cleared and the intro enabled. View and share intents never show
 * it.
 */
package com.norletia.pro.intro

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntroTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun showsOnPlainFirstLaunchOnly() {
        // doneInProcess is shared state that outlives a single test, so it is cleared first.
        Intro.doneInProcess = false
        val main = Intent(Intent.ACTION_MAIN)
        assertTrue(Intro.shouldShow(ctx, main, restoring = false))
        assertFalse(Intro.shouldShow(ctx, main, restoring = true))
        assertFalse(Intro.shouldShow(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/")), false))
        assertFalse(Intro.shouldShow(ctx, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x"), false))
        Intro.doneInProcess = true
        assertFalse(Intro.shouldShow(ctx, main, false))
        Intro.onTaskRemoved()
        Intro.setEnabled(ctx, false)
        assertFalse(Intro.shouldShow(ctx, main, false))
        Intro.setEnabled(ctx, true)
        // A null intent counts as a plain launch.
        assertTrue(Intro.shouldShow(ctx, null, false))
    }
}
