/*
 * Composes the home clock section and checks its tags and texts. It then feeds spoken phrases to
 * the voice result handler and checks which NextGen panel is open and what the address text holds.
 * The collector walks Android views down to Compose roots and gathers TestTag and Text values from
 * unmerged semantics into one list. The NextGen panel is object state, so the test closes it
 * before the second phrase.
 */
package com.norletia.pro.home

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.nextgen.NextGen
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
class HomeClockVoiceTest {
    /**
     * Tags and texts share one list, so a check for a string matches either kind.
     */
    private fun tags(v: View): List<String> {
        if (v is RootForTest) {
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.TestTag)?.let { out += it }
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                n.children.forEach(::walk)
            }
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        return if (v is ViewGroup) (0 until v.childCount).flatMap { tags(v.getChildAt(it)) } else emptyList()
    }

    /** The home clock section draws the NextGen clock and the place line. */
    @Test fun clockSectionShowsClockAndPlace() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // ClockContent gets white and gray, null, and a one-off state snapshot rather than a
        // collected flow, so later state changes will not recompose it.
        act.setContent { Column { ClockContent(Color.White, Color.Gray, null, vm.state.value, vm) } }
        // Idling lets composition and layout finish before semantics are read.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = tags(act.window.decorView)
        assertTrue(shown.toString(), "home_clock_silver" in shown && "home_place" in shown)
    }

    /** A spoken command runs; other speech only fills the address. Listening stops either way. */
    @Test fun voiceResultRunsCommandOrFillsAddress() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        val listening = mutableStateOf(true)
        // A recognized command opens the calculator panel and sets listening to false.
        VoiceCommandResult(vm, listening)("open calculator")
        assertEquals(NextGen.Panel.CALCULATOR, NextGen.panel)
        assertFalse(listening.value)
        // Closes the panel so the next check starts from NONE.
        NextGen.close()
        VoiceCommandResult(vm, listening)("weather in paris")
        // Unrecognized speech goes into the address text and opens no panel.
        assertEquals("weather in paris", vm.state.value.addressText)
        assertEquals(NextGen.Panel.NONE, NextGen.panel)
    }
}
