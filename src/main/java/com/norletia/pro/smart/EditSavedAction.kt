/*
 * Callback that stores its saved entry f into the ed state each time it is invoked.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class EditSavedAction(
    private val f: HabitFlow.Saved,
    private val ed: MutableState<HabitFlow.Saved?>
) : (() -> Unit) {
    override fun invoke() { ed.value = f }
}
