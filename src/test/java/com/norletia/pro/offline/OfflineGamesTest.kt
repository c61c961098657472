/*
 * Drives the offline sheet through its semantics tree. Setting NetWatch.popout shows the sheet,
 * the Memory entry opens the card game, two taps on hidden cards count as one move, and Close
 * clears popout again. Each query idles the main looper first, so changes made since the last
 * query are composed before the nodes are read.
 */
package com.norletia.pro.offline

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineGamesTest {
    /**
     * Idles before reading, so state set from the test, such as popout, has been recomposed into
     * the returned nodes.
     */
    private fun nodes(): List<SemanticsNode> { shadowOf(Looper.getMainLooper()).idle(); return windowSemanticsNodes() }
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()
    /**
     * Keeps only nodes that have a click action and an exact text match, so a plain label with the
     * same text is skipped.
     */
    private fun clickables(text: String) = nodes().filter { SemanticsActions.OnClick in it.config && it.text() == text }

    /** The "No internet" sheet offers the games; a memory move flips two cards. */
    @Test fun memoryGameFromTheOfflineSheet() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { OfflineSheet() }
        NetWatch.popout = true
        assertTrue(nodes().any { it.text() == "No internet" })
        clickables("Memory").first().config[SemanticsActions.OnClick].action!!()
        assertTrue(nodes().any { it.text() == "Moves: 0" })
        // Both taps query again. A turned card is expected to stop showing "?", so the second tap
        // reaches a different card and completes one move.
        clickables("?")[0].config[SemanticsActions.OnClick].action!!()
        clickables("?")[0].config[SemanticsActions.OnClick].action!!()
        assertTrue(nodes().any { it.text() == "Moves: 1" })
        clickables("Close").first().config[SemanticsActions.OnClick].action!!()
        assertTrue(!NetWatch.popout)
    }
}
