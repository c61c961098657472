package com.norletia.pro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.NxtAssistBridge
import com.norletia.pro.smart.HabitFlow
import com.norletia.pro.smart.HabitUi
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HabitFlowStartTest {
    /** Menu › Auto Workflow › H › Record new flow; the page reports steps; Finish recording, Save flow; H › My flows › Start replays them. */
    @Test fun autoHabitFlowIsRecordedSavedListedAndReplayed() {
        val app = FromStart().home()
        app.go("https://shop.example/login")
        app.tap("Menu"); app.tap("menu_tile_Auto Workflow")
        // A tapped tile lifts and runs after 180 ms, timed by the coroutine's wall clock.
        Thread.sleep(400); app.settle()
        app.tap("habit_h"); app.tap("habit_record")
        val page = shadowOf(app.page())
        val bridge = page.getJavascriptInterface("NxtAssist") as NxtAssistBridge
        bridge.habitStep("fill", "css:#user", "me@mail.example", 0)
        bridge.habitStep("click", "*:Log in", "", 0)
        StartApp.settle(1)
        app.tap("habit_h"); app.tap("habit_finish")
        app.type("Login", "Title")
        app.tap("flow_save_build")
        assertEquals(2, HabitFlow.saved.single { it.title == "Login" }.steps.size)

        app.tap("habit_h"); app.tap("habit_flows")
        // The row merges its title and step lines into one node.
        assertTrue(windowSemanticsNodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Login · 2 steps" } == true })
        app.tap("flow_start")
        assertTrue(page.lastEvaluatedJavascript.contains("I=0") && page.lastEvaluatedJavascript.contains("me@mail.example"))
        bridge.habitDone(0); app.settle()
        assertTrue(page.lastEvaluatedJavascript.contains("I=1") && page.lastEvaluatedJavascript.contains("*:Log in"))
        bridge.habitDone(1); app.settle()
        assertEquals("Auto finished: Login", HabitUi.msg)
        HabitFlow.deleteSaved("Login"); HabitUi.hPinned = false
    }
}
