/*
 * Callback that forwards to HabitFlow.stopFlow and does nothing else.
 */
package com.norletia.pro.smart

internal object StopFlowAction : (() -> Unit) {
    override fun invoke() { HabitFlow.stopFlow() }
}
