/*
 * Composes QuickActionsRow next to NextGenOverlays and drives both through window semantics nodes.
 * A tap on a tile label goes through the dispatch the overlays provide and opens that tile's
 * panel, and a long press on a tile opens the quick-actions editor. NextGen.init runs first so the
 * row reads the stored settings, and NextGen.close resets the shared panel at the end.
 */
package com.norletia.pro.nextgen

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeWidgetsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Idles the main looper before every read so that recomposition caused by the previous action
     * is visible.
     */
    private fun nodes(): List<SemanticsNode> { shadowOf(Looper.getMainLooper()).idle(); return windowSemanticsNodes() }
    /**
     * Several Text values are joined with the default ", " separator, so a label must equal the
     * whole joined string.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()
    /**
     * Clicks the first clickable node whose joined text equals the label; first throws if there is
     * none.
     */
    private fun click(text: String) = nodes().first { SemanticsActions.OnClick in it.config && it.text() == text }
        .config[SemanticsActions.OnClick].action!!()

    /** The home quick-actions row runs a tile's action through the host's dispatch; a long press opens the editor. */
    @Test fun quickActionsRowDispatches() {
        NextGen.init(ctx)
        val vm = BrowserViewModel(ctx)
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The overlays are composed beside the row so that dispatch and the panels have a host,
        // and collecting vm.state makes the host recompose on state changes.
        a.setContent { Column { QuickActionsRow(Color.White); NextGenOverlays(vm.state.collectAsState().value, vm) } }
        click("Calculator")
        assertEquals(NextGen.Panel.CALCULATOR, NextGen.panel)
        // Long-pressing the Downloads tile must open the editor instead of running the tile's own
        // action.
        nodes().first { it.text() == "Downloads" && SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!()
        assertEquals(NextGen.Panel.QUICK_ACTIONS, NextGen.panel)
        NextGen.close()
    }
}
