/*
 * Checks the place sheet reached from the home clock. With weather set to a Berlin place, a long
 * press on the tagged place line opens a sheet; the test waits for its nearby hospitals, places
 * and emergency numbers. Lookups finish on other threads, so the test polls against a wall-clock
 * deadline, pushing snapshot changes and idling the main looper each round. NextGen's weather
 * settings are global, so they are saved first and restored in finally.
 */
package com.norletia.pro.place

import androidx.compose.runtime.snapshots.Snapshot
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.home.ClockContent
import com.norletia.pro.nextgen.NextGen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceDetailsTest {
    /**
     * Returns every semantics node under each Compose root in the tree, including nested children,
     * by depth-first recursion.
     */
    private fun nodes(v: View): List<SemanticsNode> {
        if (v is RootForTest) {
            fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
            return all(v.semanticsOwner.unmergedRootSemanticsNode)
        }
        return if (v is ViewGroup) (0 until v.childCount).flatMap { nodes(v.getChildAt(it)) } else emptyList()
    }
    private fun texts(v: View) = nodes(v).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** A long press on the home clock's place line opens the sheet; Overpass and Wikipedia (stubs) list what is near, the emergency numbers the country's. */
    @Test
    fun placeLineOpensTheSheetWithNearbyPlaces() {
        // Saves the global weather setting so that finally can restore it for later tests.
        val (was, wasPlace) = NextGen.weatherEnabled to NextGen.weatherPlace
        NextGen.updateWeather(true, "Berlin|52.52|13.405||Berlin|DE")
        try {
            val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            val vm = BrowserViewModel(act.application)
            act.setContent { Column { ClockContent(Color.White, Color.Gray, null, vm.state.value, vm) } }
            shadowOf(Looper.getMainLooper()).idle()
            // The place line is found by its test tag and long-pressed, not tapped.
            nodes(act.window.decorView).first { it.config.getOrNull(SemanticsProperties.TestTag) == "home_place" }
                .config[SemanticsActions.OnLongClick].action!!()
            var shown = emptyList<String>()
            // Allows up to 15 s of real time in 50 ms rounds. The loop stops early once the
            // entries checked last are shown.
            val deadline = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < deadline) {
                // Snapshot changes written off the main thread are sent before idling, so the
                // sheet recomposes with them.
                Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
                // Reads the newest dialog when one exists, otherwise the activity window.
                shown = texts(ShadowDialog.getLatestDialog()?.window?.decorView ?: act.window.decorView)
                if ("Vivantes Friedrichshain" in shown && shown.any { "Alexanderplatz" in it }) break
            }
            assertTrue(shown.toString(), "Emergency numbers · Germany" in shown && "110" in shown)
            assertTrue(shown.toString(), "Charité Mitte" in shown && "Praxisklinik Kreuzberg" in shown && "Vivantes Friedrichshain" in shown)
            assertTrue(shown.toString(), shown.any { "Alexanderplatz" in it } && "Downtown Medical Center" !in shown)
        } finally { NextGen.updateWeather(was, wasPlace) }
    }
}
