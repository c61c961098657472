/*
 * Launches MainActivity as the launcher does and checks that tapping Skip › on the intro leads to
 * onboarding's sign-in step. nodes gathers the unmerged semantics nodes of every Compose root
 * under a view, walking both the semantics tree and the view hierarchy, so each text is matched on
 * its own node.
 */
package com.norletia.pro

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Recurses into child views as well as semantics children, since Compose roots can sit
     * anywhere in the decor view's hierarchy.
     */
    private fun nodes(v: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun add(n: SemanticsNode) { out += n; n.children.forEach(::add) }
        // The unmerged root keeps each text on its own node instead of merged into its clickable
        // parent.
        if (v is RootForTest) add(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) out += nodes(v.getChildAt(i))
        return out
    }

    @Test
    fun launcherStartsTheAppAndSkippingTheIntroShowsOnboarding() {
        // Frames come only as the clock moves, so the screen's endless animations can't spin the looper.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        StartApp.settle()
        // setup runs the activity from create through resume, so it should now be RESUMED.
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // A lambda, so each call reads the tree afresh, as after the tap.
        val texts = { nodes(activity.window.decorView).mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() } }
        val skip = nodes(activity.window.decorView).first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Skip ›" }
        // The text node itself may carry no click action; the nearest ancestor with OnClick is the
        // button.
        generateSequence(skip) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        StartApp.settle()
        // The intro gives way to onboarding's sign-in step.
        assertTrue(texts().none { it == "Skip ›" } && "Not now" in texts())
    }
}
