/*
 * Tests the premium features: TimeMachine's snapshot list, and the PremiumHost dialogs, driven by
 * tapping tagged nodes in the newest dialog. Setting Premium.open shows the hub, and each tap
 * opens a panel or acts. Focus and the view model's tabs are then checked directly. Focus.until is
 * reset at the end, because Focus state is held in a shared object.
 */
package com.norletia.pro.premium

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PremiumHostTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** Taps the node tagged [tag] in the newest dialog. */
    private fun tap(tag: String) {
        // Pushes pending snapshot writes, such as Premium.open set by the test, and idles, so the
        // dialog has recomposed before its nodes are read.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) nodes += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Only the latest dialog is searched. If there is none, the !! on its window throws.
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        nodes.first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsActions.OnClick].action!!()
        // Idles again so the tap's effects are composed before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun timeMachineKeepsNewestSnapshotFirst() {
        TimeMachine.snap(ctx, listOf("https://a.example/"))
        TimeMachine.snap(ctx, listOf("https://b.example/", "https://c.example/"))
        // An empty list of URLs is taken without error; the assertion below shows it adds no
        // entry.
        TimeMachine.snap(ctx, emptyList())
        // The newer, two-URL snapshot comes first: sizes 2, then 1.
        assertEquals(listOf(2, 1), TimeMachine.list(ctx).map { it.urls.size })
    }

    /** Menu "Premium": the hub opens a panel per feature; focus blocks its sites, the locked private tab opens (no phone lock set). */
    @Test
    fun hubOpensFocusAndLockedPrivateTab() {
        val vm = BrowserViewModel(ctx)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { PremiumHost(vm) }
        // Opens the hub directly, without going through the menu.
        Premium.open = true
        tap("premium_focus")
        tap("focus_toggle")
        // blocks matches the youtube host, including its m. subdomain, but not a host that merely
        // contains the word.
        assertTrue(Focus.blocks("https://m.youtube.com/watch?v=1") && !Focus.blocks("https://notyoutube.com/"))
        // After a reload from storage focus is still active, so the toggle was stored.
        Focus.load(ctx)
        assertTrue(Focus.active())
        // Set again before the second panel is opened.
        Premium.open = true
        tap("premium_bio")
        tap("bio_open")
        assertTrue(vm.state.value.tabs.last().isIncognito)
        // Opening the locked tab closes both the hub and its panel.
        assertFalse(Premium.open || Premium.panel != null)
        // Resets Focus.until so that focus does not carry into other tests in the same JVM.
        Focus.until = 0L
    }
}
