/*
 * Calls askPanelRun directly with bare state holders and an Unconfined scope, so each chip's
 * effect can be read as soon as the call returns. The "compare" chip, given a page with no
 * readable text, writes a fixed message into out and clears busy. The "translate" chip sets
 * showTranslatePicker on the view model and closes the NextGen panel.
 */
package com.norletia.pro.nextgen

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AskFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Ask panel page chips: Compare needs page text, Translate hands over to the translate picker. */
    @Test fun askPanelPageActionsRunThroughRunAskPanel() {
        val vm = BrowserViewModel(app)
        val busy = mutableStateOf(false); val out = mutableStateOf(""); val label = mutableStateOf("")
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The local run fixes every argument except the action, so the two chips differ only in
        // that string.
        fun run(action: String) = askPanelRun("https://example.org/", true, vm, busy, out, label, mutableStateOf(null),
            scope, app, vm.state.value, mutableStateOf(""), "Example", false, action)
        run("compare")
        assertEquals("This page has no readable text.", out.value)
        assertFalse(busy.value)
        // The panel is set to ASK first so that the NONE check proves translate closed it, rather
        // than it simply never being open.
        NextGen.panel = NextGen.Panel.ASK
        run("translate")
        assertTrue(vm.state.value.showTranslatePicker)
        assertEquals(NextGen.Panel.NONE, NextGen.panel)
    }
}
