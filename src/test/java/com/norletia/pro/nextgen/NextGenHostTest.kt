/*
 * Composes NextGenOverlays, opens each listed panel in turn through NextGen.open, and checks that
 * some text on screen starts with that panel's title. DataSaver.init runs first so the Data Saver
 * panel has state to show. In that panel the test clicks the Extreme option and checks
 * DataSaver.mode. Panels are opened one after another without closing, so each open replaces the
 * one before, and NextGen.close resets the shared panel at the end.
 */
package com.norletia.pro.nextgen

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.datasaver.DataSaverMode
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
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
class NextGenHostTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Idles the main looper, then flattens every Text value of every window semantics node into a
     * single list.
     */
    private fun texts(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return windowSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    /** Each panel the menu and settings open through NextGen.open is drawn by the host's overlays. */
    @Test fun menuPanelsOpenInTheHost() {
        val vm = BrowserViewModel(ctx)
        DataSaver.init(ctx)
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { NextGenOverlays(vm.state.collectAsState().value, vm) }
        // Titles are matched as prefixes, so "Calculator · " matches a heading that continues
        // after the separator.
        val panels = listOf(NextGen.Panel.CALCULATOR to "Calculator · ", NextGen.Panel.CAST to "Cast",
            NextGen.Panel.DATA_SAVER to "Data Saver", NextGen.Panel.PRIVACY to "Privacy overview",
            NextGen.Panel.MINI_APPS to "Mini Apps", NextGen.Panel.TRACKED_PRICES to "Tracked prices",
            NextGen.Panel.TRANSLATE_SELECTION to "Translate selection",
            NextGen.Panel.QUICK_ACTIONS to "Customize quick actions", NextGen.Panel.PRO_TOOLS to "Pro tools")
        for ((p, title) in panels) {
            NextGen.open(p)
            // The failure message names the panel and lists everything shown; each call to texts()
            // idles the looper again.
            assertTrue("$p: ${texts()}", texts().any { it.startsWith(title) })
            if (p == NextGen.Panel.DATA_SAVER) {
                // The click target is the first clickable node with any text starting with
                // "Extreme", so the label may carry more words after it.
                windowSemanticsNodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith("Extreme") } == true && SemanticsActions.OnClick in n.config }
                    .config[SemanticsActions.OnClick].action!!()
                assertEquals(DataSaverMode.EXTREME, DataSaver.mode)
            }
        }
        NextGen.close()
    }
}
