/*
 * Renders CalculatorPanel on its own in an activity and checks that a few keypad labels appear.
 * The texts are read from the unmerged semantics tree of every Compose root found in the view
 * hierarchy.
 */
package com.norletia.pro.nextgen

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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PanelsTest {
    /**
     * Searches ViewGroups depth first for Compose roots and adds every Text value of each
     * semantics node in tree order.
     */
    private fun texts(v: View): List<String> {
        if (v is RootForTest) {
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }; n.children.forEach(::walk) }
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        return if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
    }

    /** The calculator panel opens with its keypad. */
    @Test fun calculatorPanelShowsKeypad() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { CalculatorPanel() }
        shadowOf(Looper.getMainLooper()).idle()
        val shown = texts(act.window.decorView)
        // containsAll ignores order and any extra labels; the full list is the failure message.
        assertTrue(shown.toString(), shown.containsAll(listOf("C", "=", "7")))
    }
}
