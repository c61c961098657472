/*
 * Callback that closes the panel, turns looping on, then starts the flow for f.
 */
package com.norletia.pro.smart

internal class RestartWithLoopAction(private val f: HabitFlow.Saved) : (() -> Unit) {
    override fun invoke() { HabitUi.panel = null; HabitFlow.setLoop(true); HabitFlow.startFlow(f) }
}
