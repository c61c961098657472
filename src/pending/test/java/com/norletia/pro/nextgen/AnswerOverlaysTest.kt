package com.norletia.pro.nextgen

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.ai.AnswerChats
import com.norletia.pro.ai.AnswerMsg
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnswerOverlaysTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun nodes(v: View): List<SemanticsNode> {
        if (v is RootForTest) {
            val out = mutableListOf<SemanticsNode>()
            fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        return if (v is ViewGroup) (0 until v.childCount).flatMap { nodes(v.getChildAt(it)) } else emptyList()
    }
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + children.flatMap { it.texts() }

    /** The floating button opens the Answer chat; quick actions reach the host through dispatch. */
    @Test fun fabOpensAnswerAndQuickActionsAreDispatched() {
        val vm = BrowserViewModel(app)
        NextGen.close()
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { NextGenOverlays(vm.state.value, vm) }
        shadowOf(Looper.getMainLooper()).idle()
        val fab = nodes(act.window.decorView).first { it.config.getOrNull(SemanticsActions.OnClick) != null && "Ask NorleTia" in it.texts() }
        fab.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NextGen.Panel.ANSWER, NextGen.panel)
        assertTrue(nodes(act.window.decorView).flatMap { it.texts() }.contains("What can you do?"))
        val tabs = vm.state.value.tabs.size
        NextGen.dispatch!!.invoke(QuickAction.NEW_TAB)
        assertEquals(tabs + 1, vm.state.value.tabs.size)
        NextGen.dispatch!!.invoke(QuickAction.CALCULATOR)
        assertEquals(NextGen.Panel.CALCULATOR, NextGen.panel)
        NextGen.close()
    }

    /** An Answer question is kept with the engine's reply (AI is off here, so an error turn) and saved. */
    @Test fun answerSendKeepsQuestionAndReply() {
        val vm = BrowserViewModel(app)
        val msgs = mutableStateListOf<AnswerMsg>()
        val busy = mutableStateOf(false); val input = mutableStateOf("typed")
        send(false, msgs, vm, busy, input, mutableStateOf(null), CoroutineScope(Dispatchers.Unconfined), "", "",
            mutableStateOf(false), app, vm.state.value, "general", false, "  What is this?  ")
        assertEquals("", input.value)
        assertFalse(busy.value)
        assertEquals(listOf(true, false), msgs.map { it.user })
        assertEquals("What is this?", msgs[0].text)
        assertTrue(msgs.all { it.error })
        assertEquals(msgs.map { it.text }, AnswerChats.get(app, "general").map { it.text })
    }
}
