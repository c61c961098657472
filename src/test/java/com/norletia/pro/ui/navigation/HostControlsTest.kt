package com.norletia.pro.ui.navigation

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openTranslateSheet
import com.norletia.pro.browser.setTranslateBtnLocation
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.nextgen.NextGenOverlays
import com.norletia.pro.nextgen.QuickActionsRow
import com.norletia.pro.nextgen.WeatherSetupDialog
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/** Controls of the home, the translate sheet, the weather dialog and the page that reach the part doing their work. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HostControlsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(app)
    private lateinit var controller: ActivityController<ComponentActivity>
    private val activity get() = controller.get()

    private fun settle() = repeat(8) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); lay(activity.window.decorView) }
    /** Robolectric draws no frames: a layout pass composes what layouts subcompose. */
    private fun lay(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest(); if (v is ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }
    private fun SemanticsNode.label() = (config.getOrNull(SemanticsProperties.Text) ?: config.getOrNull(SemanticsProperties.ContentDescription))
        ?.joinToString().orEmpty()
    private fun clickables(label: String) = windowSemanticsNodes().filter { n ->
        SemanticsActions.OnClick in n.config && (n.label() == label || n.children.any { it.label() == label })
    }
    private fun tap(label: String) {
        clickables(label).first().config[SemanticsActions.OnClick].action!!(); settle()
    }

    /**
     * The app's host over the view model, as MainActivity shows it, composed once [before] has set
     * the state (a later test's host in this JVM may not recompose).
     */
    private fun host(before: () -> Unit) {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        NextGen.init(app)
        before()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent { NorletiaNavHost(vm) }
        settle()
    }

    @After fun leave() {
        controller.pause().stop().destroy(); ShadowLooper.idleMainLooper()
        NextGen.close()
        kotlinx.coroutines.runBlocking { vm.writeTabs(emptyList(), "") }
    }

    /** The home quick action "Search" opens the floating search box. */
    @Test fun homeSearchTileOpensTheFloatingSearch() {
        // The home's quick-actions row (HomeScreenSecTools) and the overlays that run its dispatch.
        NextGen.init(app)
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent { Column { QuickActionsRow(Color.White); NextGenOverlays(vm.state.collectAsState().value, vm) } }
        settle()
        tap("Search")
        assertTrue(vm.state.value.floatingSearch)
    }

    /** The weather dialog's "Turn weather off" turns weather off and closes. */
    @Test fun turnWeatherOffClearsTheWeather() {
        NextGen.init(app)
        NextGen.updateWeather(true, "Kochi")
        var closed = false
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent { WeatherSetupDialog { closed = true } }
        settle()
        tap("Turn weather off")
        assertTrue(closed)
        assertFalse(NextGen.weatherEnabled)
        assertEquals("", NextGen.weatherPlace)
    }

    /** The translate sheet's "Translate selection" closes the sheet and opens the selection panel. */
    @Test fun translateSelectionOpensItsPanel() {
        host { vm.openTranslateSheet(true) }
        tap("Translate selection")
        assertFalse(vm.state.value.showTranslateSheet)
        assertEquals(NextGen.Panel.TRANSLATE_SELECTION, NextGen.panel)
    }

    /** With the button location "Floating" the page shows the translate button, which translates it. */
    @Test fun floatingTranslateButtonTranslatesThePage() {
        host {
            vm.navigateTo("https://a.example/"); vm.onPageStarted(vm.activeTabId, "https://a.example/")
            vm.setTranslateBtnLocation("Floating")
        }
        tap("Translate page")
        assertEquals("start", vm.state.value.trPhase)
    }
}
