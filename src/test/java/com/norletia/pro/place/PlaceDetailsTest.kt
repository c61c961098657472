package com.norletia.pro.place

import androidx.compose.runtime.snapshots.Snapshot
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
    private fun texts(v: View): List<String> {
        if (v is RootForTest) {
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }; n.children.forEach(::walk) }
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        return if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
    }

    @Test
    fun sheetShowsEmergencyNumbersAndNearbyPlacesOfTheSeed() {
        // Overpass answers one hospital; every other lookup is offline.
        PlaceNet.fetcher = { url, _ ->
            if ("interpreter" in url) """{"elements":[{"type":"node","id":7,"lat":52.521,"lon":13.41,
                "tags":{"amenity":"hospital","name":"Charité Mitte","phone":"+49 30 450"}}]}""" else null
        }
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { PlaceDetailsSheet(PlaceSeed("Berlin", 52.52, 13.405, "", "", "DE"), "en", null, {}, {}) }
        var shown = emptyList<String>()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
            shown = texts(ShadowDialog.getLatestDialog()?.window?.decorView ?: act.window.decorView)
            if ("Charité Mitte" in shown && "110" in shown) break
        }
        assertTrue(shown.toString(), "Emergency numbers · Germany" in shown)
        assertTrue(shown.toString(), "110" in shown && "Charité Mitte" in shown)
    }
}
