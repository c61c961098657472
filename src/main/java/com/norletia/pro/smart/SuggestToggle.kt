/*
 * Callback that stores the new flag in the suggest state, then passes the same value to
 * HabitFlow.setGlobal with ctx.
 */
package com.norletia.pro.smart

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SuggestToggle(
    private val ctx: Context,
    private val suggest: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    /**
     * If setGlobal throws, suggest already holds the new value.
     */
    override fun invoke(on: Boolean) { suggest.value = on; HabitFlow.setGlobal(ctx, on) }
}
