/*
 * Callback that closes the panel, turns looping off, then starts the flow for f.
 */
package com.norletia.pro.smart

internal class RestartWithoutLoopAction(private val f: HabitFlow.Saved) : (() -> Unit) {
    override fun invoke() { HabitUi.panel = null; HabitFlow.setLoop(false); HabitFlow.startFlow(f) }
}
