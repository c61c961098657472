/*
 * Callback that saves the title and detail states through HabitFlow.saveBuild and, only if that
 * succeeds, closes the panel and may start the matching saved entry with looping on.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class SaveAndStartAction(
    private val t: MutableState<String>,
    private val d: MutableState<String>,
    private val loopOn: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        val ok = HabitFlow.saveBuild(t.value, d.value)
        // A false result leaves the panel open and starts nothing.
        if (!ok) return
        // Falls back to the first saved habit when none matches the trimmed title.
        val found = HabitFlow.saved.firstOrNull { s -> s.title == t.value.trim() }
        val saved = found ?: HabitFlow.saved.firstOrNull()
        HabitUi.panel = null
        // With loopOn false the action only saves and closes; an empty saved list also gives a
        // null saved and skips starting.
        if (loopOn.value && saved != null) {
            HabitFlow.setLoop(true)
            HabitFlow.startFlow(saved)
        }
    }
}
