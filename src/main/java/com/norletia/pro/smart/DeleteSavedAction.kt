/*
 * Callback that asks HabitFlow to delete its saved entry by title, then copies HabitFlow.saved
 * into the shared list state.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class DeleteSavedAction(
    private val f: HabitFlow.Saved,
    private val l: MutableState<List<HabitFlow.Saved>>
) : (() -> Unit) {
    /**
     * Reassigning l.value after the delete lets Compose readers of the list see the shorter list.
     */
    override fun invoke() { HabitFlow.deleteSaved(f.title); l.value = HabitFlow.saved }
}
