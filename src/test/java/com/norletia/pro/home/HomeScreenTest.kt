/*
 * Composes HomeScreen with collected state and checks that idle shows only the logo and omnibox.
 * It then checks that HomeReveal.interact brings the sections in, and that tapping the Language
 * news chip sets newsPrefsOpen and shows the news settings. The choreographer is paused with a
 * fixed frame delay before composing, and StartApp.settle advances between steps. screenText
 * returns one string that is searched for texts and tag entries.
 */
package com.norletia.pro.home

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.StartApp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeScreenTest {
    /** Idle, Home shows its logo and the omnibox; a touch reveals the sections; a news chip opens the news settings. */
    @Test fun homeRevealsSectionsAndNewsSettings() {
        // Frames come only as the clock moves, so the home's endless animations can't spin the looper.
        ShadowChoreographer.setPaused(true)
        // Each frame arrives only after 16 ms of clock advance.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { HomeScreen(vm.state.collectAsState().value, vm, {}, {}) }
        StartApp.settle()
        var s = StartApp.screenText(a.window.decorView)
        assertTrue(s, "home_idle_logo" in s && "Voice search" in s)
        // The clock section stays hidden until a touch.
        assertFalse(s, "home_clock_silver" in s)
        // Triggers the same reveal a user touch would.
        HomeReveal.interact()
        StartApp.settle()
        s = StartApp.screenText(a.window.decorView)
        // After the reveal each tag must appear, written as tag= plus the tag in screenText's
        // output.
        for (tag in listOf("home_clock_silver", "home_most_visited", "qa_icon_SHOPPING", "home_bell", "home_sign_in"))
            assertTrue(tag, "tag=$tag" in s)
        // Matches the chip by its full label, including the escaped leading character.
        val chip = windowSemanticsNodes().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "\uD83C\uDF10 Language" }
        // Climbs to the nearest clickable ancestor and fires its click.
        generateSequence(chip) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        StartApp.settle(1)
        assertTrue(vm.state.value.newsPrefsOpen)
        assertTrue(windowSemanticsNodes().any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Trending News settings" })
    }
}
