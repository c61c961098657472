/*
 * Renders FileDropHost in a plain ComponentActivity and reads every text back through Compose
 * semantics, to check the window's places and the page-picker mode. The text collector walks
 * Android views until it reaches a Compose root, then walks that root's unmerged semantics tree.
 * The main looper is idled after each state change so recomposition runs before texts are read.
 */
package com.norletia.pro.filedrop

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileDropWindowTest {
    /**
     * Recurses through ViewGroups; at a Compose root it reads the unmerged semantics, so texts
     * inside merged nodes are each listed.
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

    @Test
    fun menuFlagShowsTheWindowWithItsPlacesAndCloseHidesIt() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The open flag is set before setContent, so the first composition already shows the
        // window.
        DropFiles.open = true
        act.setContent { FileDropHost(onDrop = { _, _, _ -> }, onOpen = {}) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val shown = texts(act.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Recent", "Pictures", "Downloads", "Internal", "SD card", "Browse", "Open")))
        FileDrop.open = false
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(texts(act.window.decorView).contains("Recent"))
    }

    @Test
    fun pageFileChooserOpensThePickerAndCancelAnswersNull() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var answered = false
        // A pending page request accepting .pdf; answered turns true only if the callback receives
        // null, the cancel answer.
        FileDrop.ask(FileDrop.PickRequest(listOf(".pdf"), false) { answered = it == null })
        act.setContent { FileDropHost(onDrop = { _, _, _ -> }, onOpen = {}) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val shown = texts(act.window.decorView)
        // In pick mode the title joins the purpose and the place, as Choose a file · Recent.
        assertTrue(shown.toString(), shown.contains("Choose a file · Recent") && shown.contains("Choose"))
        // CancelAction(true) must answer the pending request with null and hide the window.
        CancelAction(true) {}()
        assertTrue(answered && !FileDrop.shown())
    }
}
