package com.norletia.pro.smart

internal class RestartWithoutLoopAction(private val f: HabitFlow.Saved) : (() -> Unit) {
    /**
     * The loop flag is cleared before startFlow, whatever the previous run used.
     */
    override fun invoke() { HabitUi.setPanel(null); HabitFlow.setLoop(false); HabitFlow.startFlow(f) }
}
