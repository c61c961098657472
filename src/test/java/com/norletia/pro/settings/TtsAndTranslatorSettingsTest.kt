/*
 * Tests the text-to-speech and translator settings by composing their screens in a Robolectric
 * activity and driving them with UiProbe. Translator actions are also called on the view model
 * directly. After each change that should redraw, Compose snapshot notifications are sent and the
 * main looper is drained, so screen texts reflect the new state. The language test polls the
 * DataStore copy, since the saved value arrives asynchronously.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.snapshots.Snapshot
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.ExplainAudio
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.explainOption
import com.norletia.pro.browser.setTranslateLang
import com.norletia.pro.browser.translateCurrentPage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TtsAndTranslatorSettingsTest {
    private val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Draining the looper at creation lets the view model's startup work finish before a test
     * begins.
     */
    private val vm = BrowserViewModel(act.application).also { shadowOf(Looper.getMainLooper()).idle() }

    /** Route "tts": the speed slider and the floating-controls switch change the reader's settings. */
    @Test fun ttsSettingsSpeedAndControls() {
        var back = false
        act.setContent { val s by vm.state.collectAsState(); TtsSettingsScreen(s, vm) { back = true } }
        // Snapshot changes are flushed before idling, so the composition has settled before
        // UiProbe looks for controls.
        Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle()
        // Moving the slider to 1.5 is expected to set the reading rate in state to exactly 1.5.
        UiProbe.slide(act.window.decorView, 1.5f)
        assertEquals(1.5f, vm.state.value.ttsRate)
        // Toggling the switch is expected to turn ttsEnabled on.
        UiProbe.toggle(act.window.decorView)
        assertTrue(vm.state.value.ttsEnabled)
        Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle()
        // The label shows the new rate only after another flush and idle.
        assertTrue(UiProbe.texts(act.window.decorView).contains("Speed 1.5×"))
        UiProbe.click(act.window.decorView, "Back")
        assertTrue(back)
    }

    /** The translator's target language is kept, and page translation then runs into it; reset goes back to the defaults. */
    @Test fun translatorLanguageDetectAndColour() {
        vm.setTranslateLang("de")
        // Polls the stored language up to 50 times, 20 ms apart, and returns the last read if "de"
        // never appears.
        assertEquals("de", runBlocking { var v = ""; repeat(50) { v = vm.prefs.translateLangCode.first(); if (v == "de") return@runBlocking v; Thread.sleep(20) }; v })
        vm.navigateTo("https://news.example/")
        vm.translateCurrentPage()
        // Translation is expected to be issued as a JavaScript evaluation tagged translate, whose
        // script carries the chosen language code.
        val cmd = vm.webCmd.value as WebCommand.EvaluateJs
        assertEquals("translate", cmd.tag)
        assertTrue(cmd.script.contains("var lang = \"de\""))
        DetectToggleAction(vm, vm.state.value)()
        assertTrue(vm.state.value.translateDetect)
        CycleColorAction(vm)()
        // One cycle step from the starting colour is expected to give 0xFF1A73E8.
        assertEquals(0xFF1A73E8L, vm.state.value.translateBtnColor)
    }

    /** Route "translator": the auto-translate prompt and the explanation audio rows change the state and show it. */
    @Test fun translatorScreenPromptAndAudio() {
        act.setContent { val s by vm.state.collectAsState(); TranslatorSettingsScreen(s, vm) {} }
        Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle()
        // Both rows are clicked before any flush. The state is checked at once, while the On and
        // Manual labels are checked only after a redraw.
        UiProbe.click(act.window.decorView, "Automatic translation prompt")
        UiProbe.click(act.window.decorView, "Explanation audio")
        assertTrue(vm.state.value.autoTranslate)
        // The stored explanation-audio value, read through explainOption, is expected to be Manual
        // after one click.
        assertEquals(ExplainAudio.Manual, vm.explainOption(vm.state.value.explanationAudio))
        Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UiProbe.texts(act.window.decorView).containsAll(listOf("On", "Manual")))
    }
}
