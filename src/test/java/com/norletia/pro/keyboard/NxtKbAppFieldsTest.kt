package com.norletia.pro.keyboard

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.MainActivity
import com.norletia.pro.StartApp
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.intro.Intro
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class NxtKbAppFieldsTest {
    /** Every window's Compose root with its semantics nodes. */
    private fun nodes(): List<Pair<View, SemanticsNode>> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val roots = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>
        val out = mutableListOf<Pair<View, SemanticsNode>>()
        fun walk(v: View) {
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(true).forEach { out += v to it }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots.toList().forEach(::walk)
        return out
    }
    private fun tagged(tag: String) = nodes().lastOrNull { it.second.config.getOrNull(SemanticsProperties.TestTag) == tag }
    private fun field(tag: String?) = nodes().last { (_, n) -> SemanticsProperties.EditableText in n.config &&
        (tag == null || n.config.getOrNull(SemanticsProperties.TestTag) == tag) }.second
    private fun tap(field: SemanticsNode) { field.config[SemanticsActions.OnClick].action!!(); StartApp.settle(1) }

    /** A finger on the key: down and up at its centre. */
    private fun key(k: String) {
        val (root, n) = tagged("nxtkb_key_$k")!!
        val c = n.boundsInRoot.center; val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, c.x, c.y, 0))
        StartApp.settle(1)
    }

    /** With the NxT keyboard on from the start, tapping the address bar brings up its panel; "example.test"
     *  typed on its keys fills the bar and the action key loads the page. The menu's search field takes it too. */
    @Test fun addressBarAndMenuSearchTypeOnTheKeys() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("norletia_kb", 0).edit().putBoolean("on", true).putString("lang", "en").commit()
        ctx.getSharedPreferences("nxt_onboard", 0).edit().putBoolean("signin_later", true).putBoolean("lang_chosen", true).commit()
        Intro.setEnabled(ctx, false)
        NxtKb.load(ctx)
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        StartApp.settle()
        try {
            // The address bar of the start screen.
            tap(field(null))
            assertTrue(NxtKb.target is NxtKb.Target.App && tagged("nxtkb") != null)
            "example.test".forEach { key(it.toString()) }
            assertEquals("example.test", field(null).config[SemanticsProperties.EditableText].text)
            key("⏎")
            assertEquals("https://example.test", a.browserVm.state.value.tab.url)

            a.browserVm.toggleMenu(true); StartApp.settle(1)
            tap(field("menu_search_field"))
            assertTrue(NxtKb.target is NxtKb.Target.App && NxtKb.visible)
            // The sheet's panel lays out no keys under Robolectric's paused frames: its keys are pressed as its taps do.
            "history".forEach { NxtKb.press(it.toString(), ctx); StartApp.settle(1) }
            assertEquals("history", field("menu_search_field").config[SemanticsProperties.EditableText].text)
            // Go runs the first result and records it as recent.
            NxtKb.press("⏎", ctx); StartApp.settle(1)
            assertEquals("History", com.norletia.pro.ui.menu.MenuRecent.load(ctx).firstOrNull())
        } finally {
            NxtKb.setEnabled(ctx, false)
        }
    }
}
