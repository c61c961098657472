package com.norletia.pro

import com.norletia.pro.browser.NxtAssistBridge
import com.norletia.pro.smart.HabitFlow
import com.norletia.pro.smart.HabitUi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HabitFlowStartTest {
    /** Menu › Auto Workflow › H › Record new flow; the page reports steps; Finish recording and Save flow. */
    @Test fun autoHabitFlowIsRecordedAndSaved() {
        val app = FromStart().home()
        app.go("https://shop.example/login")
        app.menu("Auto Workflow")
        app.tap("habit_h"); app.tap("habit_record")
        val bridge = shadowOf(app.page()).getJavascriptInterface("NxtAssist") as NxtAssistBridge
        bridge.habitStep("fill", "css:#user", "me@mail.example", 0)
        bridge.habitStep("click", "*:Log in", "", 0)
        StartApp.settle(1)
        app.tap("habit_h"); app.tap("habit_finish")
        app.type("Login", "Title")
        app.tap("flow_save_build")
        assertEquals(2, HabitFlow.saved.single { it.title == "Login" }.steps.size)
        HabitFlow.stop(null); HabitFlow.deleteSaved("Login"); HabitUi.manager = false
    }
}
